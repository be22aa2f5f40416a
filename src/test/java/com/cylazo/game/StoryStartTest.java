package com.cylazo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the lobby's Start through the character pages and the tutorial to the story's first stage. */
@RunWith(RobolectricTestRunner.class)
public class StoryStartTest {
	/** Starts the program, answers the sound prompt, skips the intro scene and taps Start in the lobby. */
	private static Driver toCharacterPages() {
		Driver d = Driver.start();
		assertTrue(d.waitFor(() -> d.screen() instanceof GameCanvas2 && !GameCanvas2.splashShowing
				&& GameCanvas2.menuShowing, 15000));
		d.key(KeyEvent.KEYCODE_BACK);
		assertTrue(d.waitForMode(11, 60000));
		d.tap(240, 160);
		assertTrue(d.waitForMode(2, 15000));

		// Start: through the loading screen to the character pages, Connie's page first.
		d.tap(240, 296);
		assertTrue(d.waitFor(() -> d.game().gameMode == 22 && !d.game().introPlaying && pageStill(), 20000));
		assertEquals(0, d.game().levelTick);
		return d;
	}

	/** The page slide has ended (flipping is allowed again). */
	private static boolean pageStill() {
		return GameCanvas.animStep == 20 || GameCanvas.animStep == 72;
	}

	private static void flip(Driver d, Runnable input, int page) {
		input.run();
		assertTrue(d.waitFor(() -> d.game().levelTick == page && pageStill(), 10000));
	}

	private static boolean pending(GameCanvas g, String trigger) {
		for (int i = 0; i < g.projectiles.size(); i++) {
			if (((String[]) g.projectiles.get(i))[0].equals(trigger)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One step of the tutorial: taps its dialogs away until the game waits for the player (the step's
	 * trigger set, no script playing, the hero standing), then presses the keys the step asks for
	 * until the trigger has fired.
	 */
	private static void step(Driver d, String trigger, int... keys) {
		assertTrue(trigger, d.waitFor(() -> {
			GameCanvas g = d.game();
			if (g.busy) {
				d.tap(240, 100);
			}
			return g.gameMode == 17 && !g.busy && GameCanvas.cameraX == 5 && g.player.pixelOffsetX == 0
					&& pending(g, trigger);
		}, 30000));
		assertTrue(trigger, d.waitFor(() -> {
			GameCanvas g = d.game();
			if (g.gameMode == 17 && GameCanvas.cameraX == 5 && g.player.pixelOffsetX == 0 && pending(g, trigger)) {
				for (int key : keys) {
					d.key(key);
				}
			}
			return g.gameMode != 17 || !pending(g, trigger);
		}, 20000));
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
		assertTrue(d.waitFor(() -> d.game().gameMode == 17 && !d.game().introPlaying, 30000));
		GameCanvas g = d.game();
		assertTrue(g.bossMode);
		assertNotNull(g.player);

		// The tutorial's steps, each with the keys it asks for: the super move (9), a jump to the left (1),
		// an attack (5), a jump to the right with an attack in the air (3, 5), a dash to the left (4) and
		// the skill (7).
		step(d, "t1", KeyEvent.KEYCODE_9);
		step(d, "t2", KeyEvent.KEYCODE_1);
		step(d, "t3", KeyEvent.KEYCODE_5);
		step(d, "t4", KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_5);
		step(d, "t5", KeyEvent.KEYCODE_4);
		step(d, "tend", KeyEvent.KEYCODE_7);

		// The first stage: mode 3 on /dock.s, the hero standing in it.
		assertTrue(d.waitFor(() -> {
			if (d.game().busy) {
				d.tap(240, 100);
			}
			return d.game().gameMode == 3 && !d.game().introPlaying;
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
		assertEquals(0, hero.pixelOffsetX);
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
		assertEquals(1, g.levelTick);
	}
}
