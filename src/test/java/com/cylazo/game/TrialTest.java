package com.cylazo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.billing.CarrierBilling;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The trial clock running out in a stage, the refused activation, and the activation once it is paid. */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {
	private static int dialogs() {
		return ShadowAlertDialog.getShownDialogs().size();
	}

	@Test
	public void trialRunsOutInAStageThenActivationIsRefusedUntilPaid() {
		Driver d = Driver.toFirstStage();
		GameCanvas g = d.game();
		SharedPreferences sim1 = d.activity.getSharedPreferences("SIM1", 0);
		// The first Start started the clock; it has not run out yet.
		assertTrue(g.startTime != 0L);
		d.run(1000);
		assertEquals(3, g.gameMode);
		assertEquals(0, dialogs());

		// The clock moved back past the limit: activation asked for, refused with a dialog, back to the lobby.
		g.startTime -= g.timeLimit;
		assertTrue(d.waitFor(() -> Driver.dialog() != null, 5000));
		assertEquals("购买失败", ((TextView) shadowOf(Driver.dialog()).getView()).getText().toString());
		assertTrue(d.waitForMode(2, 15000));
		assertEquals(0L, g.startTime);
		assertEquals(1, GameCanvas.sessionStarted);
		assertEquals(0, GameCanvas.exitMode);
		assertFalse(sim1.contains("cun_0"));

		// Each Start now asks again: one refusal per tap, and the game stays in the lobby.
		for (int i = 1; i <= 2; i++) {
			int before = dialogs();
			d.tap(240, 296);
			assertTrue(d.waitFor(() -> dialogs() > before, 5000));
			assertTrue(d.waitForMode(2, 15000));
			d.run(1000);
			assertEquals(before + 1, dialogs());
			assertEquals(2, g.gameMode);
		}
		assertEquals(0, GameCanvas.exitMode);
		assertFalse(sim1.contains("cun_0"));

		// Paid: the Start asks, exitMode 1 is set and saved with no refusal; the next Start goes on.
		CarrierBilling.setPaid(MeteoroidActivity.ITEM_ACTIVATION, true);
		int refusals = dialogs();
		d.tap(240, 296);
		assertTrue(d.waitFor(() -> sim1.getInt("cun_0", 0) == 1, 5000));
		assertEquals(1, GameCanvas.exitMode);
		d.tap(240, 296);
		assertTrue(d.waitForMode(22, 10000));
		assertEquals(refusals, dialogs());
	}
}
