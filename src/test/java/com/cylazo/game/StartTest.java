package com.cylazo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From MeteoroidActivity through the intro canvas, its sound prompt and the game's opening screens to the lobby. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void soundYesByTouchAndSceneSkippedReachTheLobby() {
		Driver d = Driver.start();
		assertTrue(d.waitFor(d::prompting, 15000));
		d.tap(20, 300);
		assertTrue(GameCanvas2.soundPlaying);

		List<Integer> modes = new ArrayList<>();
		assertTrue(d.waitFor(() -> {
			GameCanvas g = d.game();
			if (g != null && (modes.isEmpty() || modes.get(modes.size() - 1) != g.gameMode)) {
				modes.add(g.gameMode);
			}
			return g != null && g.gameMode == 11;
		}, 30000));
		assertTrue(modes.toString(), modes.contains(12));
		d.tap(240, 160);
		assertTrue(d.waitForMode(2, 15000));

		GameCanvas g = d.game();
		assertTrue(GameCanvas.loaded);
		assertNotNull(GameCanvas.font);
		assertNotNull(g.bgImage);
		assertNotNull(g.helpButton);
		assertNotNull(g.promoBanner);
		// The lobby plays track 1, and the sound effects were prepared.
		assertEquals(1, g.currentTrack);
		assertEquals(Player.STARTED, g.bgmPlayer.getState());
		assertNotNull(g.music1Player);
		// A text file cut short (its first length runs past its end) leaves no subtitle: no preview.
		assertNull(new TextPages("/music_title.mid", "n73").getPreview());
	}

	@Test
	public void soundNoByKeyAndScenePlayedToItsEndReachTheLobby() {
		Driver d = Driver.start();
		assertTrue(d.waitFor(d::prompting, 15000));
		d.key(KeyEvent.KEYCODE_BACK);
		assertFalse(d.prompting());
		assertFalse(GameCanvas2.soundPlaying);

		assertTrue(d.waitForMode(11, 30000));
		assertTrue(d.waitForMode(2, 60000));
		GameCanvas g = d.game();
		assertNotNull(g.bgImage);
		assertNull(g.music1Player);
	}
}
