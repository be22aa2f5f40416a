package com.cylazo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The help menu and the music icon from the lobby; the pause panel, its main menu and the activity paused in a stage. */
@RunWith(RobolectricTestRunner.class)
public class PauseHelpMusicTest {
	@Test
	public void lobbyHelpWithATabChangeAndBackThenTheMusicIconStopsAndRestartsTheMusic() {
		Driver d = Driver.toLobby();
		GameCanvas g = d.game();

		// Help (/new/4.png at 10,170): the menu opens on its first tab, "操作方法" and its pictures.
		d.tap(30, 190);
		assertTrue(d.waitForMode(7, 5000));
		assertEquals(0, GameCanvas.helpMenu.selectedIndex);
		assertNull(GameCanvas.helpMenu.lines);
		// The second tab, "游戏规则" (tabs 100x30 from 13,60, 8 apart): its text is laid out.
		d.tap(60, 113);
		assertTrue(d.waitFor(() -> GameCanvas.helpMenu.selectedIndex == 1, 3000));
		assertEquals(GameCanvas.helpTexts[0].substring(0, 5), GameCanvas.helpMenu.lines[0].substring(0, 5));
		// The top-left corner goes back to the lobby.
		d.tap(20, 20);
		assertTrue(d.waitForMode(2, 5000));

		// The music icon (20,234): off closes the playing track and leaves the next one unstarted; on starts it.
		Player playing = g.bgmPlayer;
		assertEquals(Player.STARTED, playing.getState());
		d.tap(35, 255);
		// musicOn, the switch's state, is written after the player's work.
		assertTrue(d.waitFor(() -> g.musicOn == 0, 3000));
		assertEquals(0, g.activeView);
		assertEquals(Player.CLOSED, playing.getState());
		assertNotSame(playing, g.bgmPlayer);
		assertEquals(Player.PREFETCHED, g.bgmPlayer.getState());
		d.tap(35, 255);
		assertTrue(d.waitFor(() -> g.musicOn == 1, 3000));
		assertEquals(Player.STARTED, g.bgmPlayer.getState());
		assertEquals(2, g.gameMode);
	}

	/** The pause panel's buttons: offsets from the centred /new/zanting.png (320x220) at 80,50. */
	private static final int[] RESUME = { 80 + 90, 50 + 125 };
	private static final int[] MAIN_MENU = { 80 + 180, 50 + 125 };
	private static final int[] HELP = { 80 + 248 + 22, 50 + 72 + 22 };
	private static final int[] MUSIC = { 80 + 248 + 22, 50 + 135 + 22 };

	private static void tap(Driver d, int[] at) {
		d.tap(at[0], at[1]);
	}

	/**
	 * Pauses the fight by the on-screen pause button (445,218,35,102), or by the given key. The fight
	 * keeps a tap's or key's action for one frame only, so one that comes while a frame ends is lost and
	 * is given again, as a player would.
	 */
	private static void pause(Driver d, Runnable input) {
		for (int i = 0; i < 3 && d.game().gameMode == 3; i++) {
			input.run();
			if (d.waitForMode(10, 2000)) {
				return;
			}
		}
		assertEquals(10, d.game().gameMode);
	}

	private static void pause(Driver d) {
		pause(d, () -> d.tap(462, 270));
	}

	/** One stage for all of these: reaching it takes most of a minute. */
	@Test
	public void inAStagePauseAndResumeTheMusicIconHelpTheActivityPausedAndTheMainMenuToTheLobby() {
		Driver d = Driver.toFirstStage();
		GameCanvas g = d.game();
		// The first stage draws with the boss sheets 50, 51 and 14.
		assertTrue(g.maleHero);
		assertNotNull(g.cache[50]);

		// The on-screen pause button: the panel, the fight's sheets released.
		pause(d);
		// The sheets are released after the mode is set, 14 last.
		assertTrue(d.waitFor(() -> g.cache[14] == null, 3000));
		assertNull(g.cache[50]);
		// Resume: back in the fight with the sheets loaded again.
		tap(d, RESUME);
		assertTrue(d.waitForMode(3, 3000));
		assertTrue(d.waitFor(() -> g.cache[14] != null, 3000));
		assertNotNull(g.cache[50]);
		assertNotNull(g.cache[51]);
		// The left soft key pauses too.
		pause(d, () -> d.key(KeyEvent.KEYCODE_MENU));

		// The panel's music icon switches the stage's track off and on.
		Player stageMusic = g.bgmPlayer;
		assertEquals(Player.STARTED, stageMusic.getState());
		tap(d, MUSIC);
		assertTrue(d.waitFor(() -> g.musicOn == 0, 3000));
		assertEquals(Player.CLOSED, stageMusic.getState());
		assertEquals(Player.PREFETCHED, g.bgmPlayer.getState());
		tap(d, MUSIC);
		assertTrue(d.waitFor(() -> g.musicOn == 1, 3000));
		assertEquals(Player.STARTED, g.bgmPlayer.getState());
		// Help from the panel, and its corner back to the panel.
		tap(d, HELP);
		assertTrue(d.waitForMode(7, 5000));
		d.tap(20, 20);
		assertTrue(d.waitForMode(10, 5000));
		tap(d, RESUME);
		assertTrue(d.waitForMode(3, 3000));

		// The app sent to the background mid-fight (onPause -> hideNotify): paused, the music stopped.
		stageMusic = g.bgmPlayer;
		d.controller.pause();
		assertEquals(10, g.gameMode);
		assertEquals(Player.CLOSED, stageMusic.getState());
		assertEquals(Player.PREFETCHED, g.bgmPlayer.getState());
		// Back in front (showNotify): the stage's track plays again over the panel.
		d.controller.resume();
		assertEquals(Player.STARTED, g.bgmPlayer.getState());
		assertEquals(3 + g.areaId, g.currentTrack);
		d.run(500);
		assertEquals(10, g.gameMode);
		tap(d, RESUME);
		assertTrue(d.waitForMode(3, 3000));
		assertTrue(d.waitFor(() -> g.cache[14] != null, 3000));

		// Main menu asks first: its "否" corner returns to the panel, "是" goes to the lobby and its track.
		pause(d);
		tap(d, MAIN_MENU);
		assertTrue(d.waitForMode(15, 3000));
		d.tap(465, 305);
		assertTrue(d.waitForMode(10, 3000));
		tap(d, MAIN_MENU);
		assertTrue(d.waitForMode(15, 3000));
		d.tap(50, 270);
		assertTrue(d.waitForMode(2, 10000));
		assertEquals(1, g.currentTrack);
		assertEquals(Player.STARTED, g.bgmPlayer.getState());
	}
}
