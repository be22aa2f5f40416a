/*
 * Each test reaches the lobby through Driver and opens the exit dialog with the back key: "取消"
 * (negative) closes it and the lobby goes on answering taps, while "确定" (positive) destroys the
 * midlet and finishes the activity.
 */
package com.cylazo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.plugin.device.MIDPDevice;
import org.robolectric.RobolectricTestRunner;

/** Leaving the game from the lobby: the back key's exit dialog, its two answers, and the promo banner. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
	@Test
	public void backAndNoKeepTheGameInTheLobbyAndThePromoBannerRequestsItsAddress() {
		Driver d = Driver.toLobby();
		d.key(KeyEvent.KEYCODE_BACK);
		assertTrue(d.waitFor(() -> Driver.dialog() != null, 5000));
		// openExitDialog sets is_pb before it shows the dialog, so the game is already held once
		// the dialog is seen.
		assertTrue(MIDPDevice.is_pb);

		d.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertNull(Driver.dialog());
		assertFalse(MIDPDevice.is_pb);
		assertFalse(d.activity.isFinishing());
		assertFalse(GameMidlet.instance.isDestroyed());
		assertTrue(d.waitForMode(2, 2000));

		// The activity knew the dialog had closed: back asks again.
		d.key(KeyEvent.KEYCODE_BACK);
		assertTrue(d.waitFor(() -> Driver.dialog() != null, 5000));
		d.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertNull(Driver.dialog());

		// The game still answers taps: the promo banner at (395,195).
		assertNull(GameMidlet.instance.getLastRequest());
		// The offset of 10 puts the tap inside the banner rather than on its top-left corner.
		d.tap(395 + 10, 195 + 10);
		assertEquals("http://wapgame.189.cn/hd/yx?CAF=YOUR_CAF_ID", GameMidlet.instance.getLastRequest());
		assertEquals(2, d.game().gameMode);
	}

	@Test
	public void backAndYesDestroyTheMidletAndFinishTheActivity() {
		Driver d = Driver.toLobby();
		d.key(KeyEvent.KEYCODE_BACK);
		assertTrue(d.waitFor(() -> Driver.dialog() != null, 5000));
		assertNotNull(Driver.dialog());

		d.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// This is checked at once because the quit path calls notifyDestroyed directly.
		assertTrue(GameMidlet.instance.isDestroyed());
		// Finishing is polled because safeExit posts finish to the UI thread through
		// runOnUiThread.
		assertTrue(d.waitFor(() -> d.activity.isFinishing(), 5000));
		assertNull(Driver.dialog());
		assertFalse(MIDPDevice.is_pb);
	}
}
