package com.cylazo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.meteoroid.billing.CarrierBilling;
import org.robolectric.RobolectricTestRunner;

/**
 * The story's save question (at the end of a stage), the saving screen, the save store and the lobby's
 * Continue. A stage's end is a minute's play away, so the tests share one game and run in name order:
 * Continue with no save, the question without auto-save at the first stage's end, then auto-save bought
 * and the second stage's end saved, and a new start continuing from there.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	private static Driver driver;

	/** The record in the save store "chenz", or null when there is none. */
	private static byte[] saved() {
		try {
			RecordStore rs = RecordStore.openRecordStore("chenz", false);
			try {
				return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Waits for the stage of that area, tapping its opening dialogs away, until its script is idle. */
	private static void settle(Driver d, int area) {
		GameCanvas g = d.game();
		assertTrue("no stage " + area, d.settle(() -> g.gameMode == 3 && !g.loading && g.areaId == area
				&& g.player != null && !Driver.asking(g), 30000));
	}

	/**
	 * Plays the stage to its end, where the save question comes: walks right on the pad, attacks the
	 * nearest enemy with key 5, taps the dialogs away. Set-up: each enemy is made weak (health 1) so
	 * that the fights, which are not what this test is about, take one blow each.
	 */
	private static void playToQuestion(Driver d) {
		GameCanvas g = d.game();
		assertTrue("no save question", d.playUntil(() -> Driver.asking(g) || g.gameMode == 20, () -> d.tap(240, 100)));
	}

	@Test
	public void a_continueWithoutSaveShowsTheNotice() {
		driver = Driver.toLobby();
		GameCanvas g = driver.game();
		driver.tap(377, 267);
		assertTrue(g.showNoArchive);
		driver.run(500);
		assertEquals(2, g.gameMode);
		// Any tap closes the notice.
		driver.tap(240, 160);
		assertFalse(g.showNoArchive);
		assertEquals(2, g.gameMode);
	}

	@Test
	public void b_withoutAutoSaveTheQuestionsYesOpensTheShopAndNoGoesOnUnsaved() {
		Driver d = Driver.toFirstStage(driver);
		GameCanvas g = d.game();
		playToQuestion(d);
		assertEquals(0, GameCanvas.autoSaveBought);

		// "Yes" opens the shop on the auto-save item (4); its corner returns to the question.
		d.tap(30, 300);
		assertEquals(152, g.gameMode);
		assertEquals(4, g.nextState);
		d.tap(440, 280);
		assertTrue(Driver.asking(g));

		// "No" goes on to the next stage without saving.
		d.tap(432, 300);
		settle(d, 1);
		assertEquals(null, saved());
	}

	@Test
	public void c_withAutoSaveTheQuestionSavesAndContinueRestoresTheStage() throws Exception {
		Driver d = driver;
		GameCanvas g = d.game();
		// Auto-save bought in the stage's shop (top-right button), paid through the billing stand-in.
		CarrierBilling.setPaid(MeteoroidActivity.ITEM_AUTO_SAVE, true);
		d.tap(445, 20);
		assertEquals(152, g.gameMode);
		d.tap(300, 190);
		d.tap(300, 190);
		assertTrue(d.waitFor(() -> GameCanvas.autoSaveBought == 1, 5000));
		assertEquals(1, d.activity.getSharedPreferences("SIM1", Context.MODE_PRIVATE).getInt("cun_4", 0));
		d.tap(440, 280);
		assertEquals(3, g.gameMode);

		// At the stage's end the question answers itself and saves (mode 20): "保存中", then "保存成功".
		playToQuestion(d);
		assertTrue(d.waitFor(() -> g.gameMode == 20, 5000));
		int score = g.newScore;
		int lives = g.player.lives;
		assertTrue(score > 0);
		assertTrue(d.waitFor(() -> "保存中".equals(g.saveStatus), 2000));
		assertTrue(d.waitFor(() -> "保存成功".equals(g.saveStatus), 5000));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved()));
		assertEquals("/yewai.s", in.readUTF());
		assertEquals(score, in.readInt());
		assertEquals(lives, in.readInt());
		settle(d, 4);

		// A new start of the app: Continue lands in the saved stage with the saved score and lives.
		d.controller.pause().stop().destroy();
		Driver d2 = Driver.toLobby();
		GameCanvas g2 = d2.game();
		assertEquals(0, g2.newScore);
		d2.tap(377, 267);
		assertFalse(g2.showNoArchive);
		settle(d2, 4);
		assertEquals(score, g2.newScore);
		assertEquals(lives, g2.player.lives);
	}
}
