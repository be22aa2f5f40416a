package com.cylazo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the lobby's Start through the character pages and the tutorial to the story's first stage. */
@RunWith(RobolectricTestRunner.class)
public class StoryStartTest {
	/** Starts the program, answers the sound prompt, skips the intro scene and taps Start in the lobby. */
	private static Driver toCharacterPages() {
		Driver d = Driver.start();
		assertTrue(d.waitFor(d::prompting, 15000));
		d.key(KeyEvent.KEYCODE_BACK);
		assertTrue(d.waitForMode(11, 60000));
		d.tap(240, 160);
		assertTrue(d.waitForMode(2, 15000));
		d.toCharacterPages();
		assertEquals(0, d.game().menuPage);
		return d;
	}

	private static void flip(Driver d, Runnable input, int page) {
		input.run();
		assertTrue(d.waitFor(() -> d.game().menuPage == page && Driver.pageStill(), 10000));
	}

	@Test
	public void startFlipConfirmConnieAndFollowTheTutorialToTheFirstStage() throws Exception {
		Driver d = toCharacterPages();
		flip(d, () -> d.tap(400, 160), 1);
		flip(d, () -> d.tap(80, 160), 0);
		flip(d, () -> d.key(KeyEvent.KEYCODE_6), 1);
		flip(d, () -> d.key(KeyEvent.KEYCODE_4), 0);

		// Confirm (bottom-left corner) on Connie: the tutorial with the male hero.
		d.tap(10, 305);
		assertTrue(d.waitFor(() -> d.game().gameMode == 17 && !d.game().loading, 30000));
		GameCanvas g = d.game();
		assertTrue(g.maleHero);
		assertNotNull(g.player);

		// The tutorial's steps, each done with the keys it asks for. The last one, the skill (key 7), moves
		// the on-screen lesson on to the super move's button (phase 5) while the script waits.
		d.tutorial();
		Field phase = GameCanvas.class.getDeclaredField("tutorialPhase");
		phase.setAccessible(true);
		assertEquals(5, phase.getInt(g));

		// The first stage: mode 3 on /dock.s, the hero standing in it.
		assertTrue(d.waitFor(() -> {
			if (d.game().busy) {
				d.tap(240, 100);
			}
			return d.game().gameMode == 3 && !d.game().loading;
		}, 40000));
		g = d.game();
		DataInputStream map = new DataInputStream(getClass().getResourceAsStream("/dock.bin"));
		map.readUnsignedByte();
		map.readUnsignedShort();
		int columns = map.readUnsignedShort();
		assertEquals(columns * map.readUnsignedByte(), GameCanvas.mapPixelWidth);
		Sprite hero = g.player;
		assertNotNull(hero);
		assertSame(hero, g.spriteList.get(0));
		assertTrue(hero.health > 0);
		// Standing (state 0, STAND) inside the map.
		assertEquals(0, hero.stateCode);
		assertTrue(hero.posX > 0 && hero.posX < GameCanvas.mapPixelWidth);
		assertTrue(hero.posY > 0 && hero.posY < GameCanvas.mapHeight);
	}

	@Test
	public void confirmOnLockedMinaAsksToUnlockAndBackReturns() {
		Driver d = toCharacterPages();
		flip(d, () -> d.tap(400, 160), 1);
		GameCanvas g = d.game();
		assertFalse(g.hasData);

		d.tap(10, 305);
		assertTrue(d.waitForMode(153, 5000));
		d.run(1000);
		assertEquals(153, g.gameMode);

		d.key(KeyEvent.KEYCODE_BACK);
		assertTrue(d.waitForMode(22, 5000));
		assertEquals(1, g.menuPage);
	}
}
