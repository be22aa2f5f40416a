package com.cylazo.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.meteoroid.billing.CarrierBilling;
import org.meteoroid.plugin.device.MIDPDevice;

/**
 * The start: shows the device view and runs the midlet. It also answers the game's exit,
 * purchase and activation requests, which come from the game's thread.
 */
public final class MeteoroidActivity extends Activity {
	// Item names asked of the billing service.
	static final String ITEM_ACTIVATION = "activation";
	static final String ITEM_FEMALE_ROLE = "female_role";
	static final String ITEM_RAGE = "rage";
	static final String ITEM_REVIVE = "revive";
	static final String ITEM_BATTLE_MODE = "battle_mode";
	static final String ITEM_AUTO_SAVE = "auto_save";

	public static MeteoroidActivity instance;
	public GameMidlet midlet;
	private MIDPDevice device;
	private volatile boolean exitDialogShowing;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		this.device = new MIDPDevice(this);
		runOnUiThread(new ContentViewRunnable(this, this.device));
		this.midlet = new GameMidlet();
		this.midlet.startApp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		final Canvas canvas = currentCanvas();
		if (canvas != null) {
			canvas.deviceHide();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		final Canvas canvas = currentCanvas();
		if (canvas != null) {
			canvas.deviceShow();
		}
	}

	private static Canvas currentCanvas() {
		final Displayable current = Display.getDisplay(null).getCurrent();
		return current instanceof Canvas ? (Canvas) current : null;
	}

	/** Asks whether to quit; the game is held (is_pb) while the dialog is up. */
	public void showExit() {
		runOnUiThread(this::openExitDialog);
	}

	private void openExitDialog() {
		if (this.exitDialogShowing || isFinishing()) {
			return;
		}
		this.exitDialogShowing = true;
		MIDPDevice.is_pb = true;
		// Not cancelable: only the two buttons close it, and both clear is_pb.
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("确定要退出游戏吗？")
				.setPositiveButton("确定", new ExitConfirmListener(this))
				.setNegativeButton("取消", new DismissListener(this))
				.setCancelable(false)
				.create()
				.show();
	}

	/** Closes the activity; the process (and the JVM) keeps running. */
	public void safeExit() {
		runOnUiThread(this::finish);
	}

	public void onExitDialogClosed() {
		this.exitDialogShowing = false;
	}

	/** Called when the trial is over: paid unlocks the game for good, refused goes back to the lobby. */
	public void requestActivation() {
		if (CarrierBilling.pay(ITEM_ACTIVATION)) {
			GameCanvas.exitMode = 1;
			GameCanvas.saveProgress();
		} else {
			showFailed();
			GameCanvas.introStep = 1;
		}
	}

	public void purchaseFemaleRole() {
		purchase(ITEM_FEMALE_ROLE, 1);
	}

	public void purchaseRage() {
		purchase(ITEM_RAGE, 2);
	}

	public void purchaseRevive() {
		purchase(ITEM_REVIVE, 3);
	}

	public void purchaseBattleMode() {
		purchase(ITEM_BATTLE_MODE, 4);
	}

	public void purchaseAutoSave() {
		purchase(ITEM_AUTO_SAVE, 5);
	}

	// Paid: the canvas applies and saves the action on its next paint. Unpaid: nothing changes.
	private void purchase(final String item, final int action) {
		if (CarrierBilling.pay(item)) {
			GameCanvas.pendingAction2 = action;
		} else {
			showFailed();
		}
	}

	private void showFailed() {
		runOnUiThread(() -> {
			final TextView text = new TextView(this);
			text.setText("购买失败");
			text.setPadding(24, 24, 24, 24);
			new DialogRunnable(this, "提示", text).run();
		});
	}
}
