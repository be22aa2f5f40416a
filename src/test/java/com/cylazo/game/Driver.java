package com.cylazo.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.meteoroid.billing.CarrierBilling;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the program as a user does and drives it by taps and keys through the device view. */
final class Driver {
	final ActivityController<MeteoroidActivity> controller;
	final MeteoroidActivity activity;
	/** The pad's right-hand side (walk right while held). */
	private static final int PAD_X = 160, PAD_Y = 269;
	private boolean padHeld;

	private Driver() {
		controller = Robolectric.buildActivity(MeteoroidActivity.class).setup();
		activity = controller.get();
	}

	static Driver start() {
		return new Driver();
	}

	/** The intro canvas asks whether to play sound. */
	boolean prompting() {
		return screen() instanceof GameCanvas2 && !GameCanvas2.splashShowing && GameCanvas2.menuShowing;
	}

	/** Starts the program and goes to the lobby (mode 2) as a user does: sound on, the opening screens tapped away. */
	static Driver toLobby() {
		Driver d = start();
		if (!d.waitFor(d::prompting, 15000)) {
			throw new AssertionError("no sound prompt");
		}
		d.tap(20, 300);
		if (!d.waitForMode(11, 30000)) {
			throw new AssertionError("no opening screen");
		}
		d.tap(240, 160);
		if (!d.waitForMode(2, 20000)) {
			throw new AssertionError("no lobby");
		}
		return d;
	}

	/**
	 * Starts the program and goes as a user does to the story's first stage (mode 3): Start in the lobby,
	 * Connie confirmed on the character page, the tutorial's steps done with the keys each one asks for, and
	 * the dialogs on the way tapped away, until the stage waits for the player.
	 */
	static Driver toFirstStage() {
		return toFirstStage(toLobby());
	}

	/** The same from the lobby of a program already started. */
	static Driver toFirstStage(Driver d) {
		return toFirstStage(d, false);
	}

	/** The character pages' slide has ended (flipping is allowed again). */
	static boolean pageStill() {
		return GameCanvas.animStep == 20 || GameCanvas.animStep == 72;
	}

	/** From the lobby: Start, through the loading screen to the character pages, Connie's page first. */
	void toCharacterPages() {
		tap(240, 296);
		if (!waitFor(() -> game().gameMode == 22 && !game().loading && pageStill(), 20000)) {
			throw new AssertionError("no character page");
		}
	}

	/**
	 * From the lobby: Mina bought in the shop, paid through the billing stand-in. Slot 0 is tapped twice: a tap
	 * buys it once it is selected (the shop may open with it selected), and a bought slot takes no more taps.
	 */
	void buyMina() {
		tap(440, 40);
		if (!waitForMode(152, 5000)) {
			throw new AssertionError("no shop");
		}
		CarrierBilling.setPaid(MeteoroidActivity.ITEM_FEMALE_ROLE, true);
		tap(122, 106);
		tap(122, 106);
		if (!waitFor(() -> GameCanvas.savedSlot1 == 1 && GameCanvas.pendingAction2 == 0, 5000)) {
			throw new AssertionError("Mina not bought");
		}
		tap(440, 280);
		if (!waitForMode(2, 5000)) {
			throw new AssertionError("no lobby");
		}
	}

	/** The same, with Mina (the second character page; she must have been bought) when mina is set. */
	static Driver toFirstStage(Driver d, boolean mina) {
		d.toCharacterPages();
		if (mina) {
			d.tap(400, 160);
			if (!d.waitFor(() -> d.game().menuPage == 1 && pageStill(), 10000)) {
				throw new AssertionError("no second character page");
			}
		}
		d.tap(10, 305);
		if (!d.waitFor(() -> d.game().gameMode == 17 && !d.game().loading, 30000)) {
			throw new AssertionError("no tutorial");
		}
		d.tutorial();
		if (!d.settle(() -> d.game().gameMode == 3 && !d.game().loading, 60000)) {
			throw new AssertionError("no first stage");
		}
		return d;
	}

	/**
	 * Taps the dialogs away until the stage is ready: inStage holds, no dialog is up and the script is
	 * idle (phase 5) for a second. Returns whether it was ready in time.
	 */
	boolean settle(BooleanSupplier inStage, long ms) {
		int[] idle = { 0 };
		return waitFor(() -> {
			if (game().busy) {
				tap(240, 100);
			}
			idle[0] = inStage.getAsBoolean() && !game().busy && GameCanvas.scriptPhase == 5 ? idle[0] + 1 : 0;
			return idle[0] > 25;
		}, ms);
	}

	/** Whether the game has a pending script trigger of that name. */
	private boolean triggerPending(String name) {
		GameCanvas g = game();
		for (int i = 0; i < g.triggerList.size(); i++) {
			if (((String[]) g.triggerList.get(i))[0].equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The tutorial's steps, each with its trigger (teach.s) and the keys that fire it: the super move (9),
	 * a jump to the left (1), an attack (5), a jump to the right with an attack in the air (3, 5), a dash
	 * to the left (4), the skill (7).
	 */
	void tutorial() {
		tutorialStep("t1", KeyEvent.KEYCODE_9);
		tutorialStep("t2", KeyEvent.KEYCODE_1);
		tutorialStep("t3", KeyEvent.KEYCODE_5);
		tutorialStep("t4", KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_5);
		tutorialStep("t5", KeyEvent.KEYCODE_4);
		tutorialStep("tend", KeyEvent.KEYCODE_7);
	}

	/** One tutorial step: its dialogs tapped away, then its keys pressed until its trigger has fired. */
	private void tutorialStep(String trigger, int... keys) {
		BooleanSupplier waiting = () -> game().gameMode == 17 && !game().busy && GameCanvas.scriptPhase == 5
				&& game().player.stateCode == 0 && triggerPending(trigger);
		if (!waitFor(() -> {
			if (game().busy) {
				tap(240, 100);
			}
			return waiting.getAsBoolean();
		}, 30000)) {
			throw new AssertionError("tutorial step " + trigger + " not reached");
		}
		if (!waitFor(() -> {
			if (waiting.getAsBoolean()) {
				for (int key : keys) {
					key(key);
				}
			}
			return game().gameMode != 17 || !triggerPending(trigger);
		}, 20000)) {
			throw new AssertionError("tutorial step " + trigger + " not done");
		}
	}

	/** The Android dialog that is up, or null. */
	static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) of the dialog that is up. */
	void pressDialogButton(int which) {
		dialog().getButton(which).performClick();
		run(150);
	}

	View view() {
		return activity.getWindow().getDecorView().findViewById(android.R.id.content);
	}

	Canvas screen() {
		return (Canvas) Display.getDisplay(null).getCurrent();
	}

	/** The game canvas once the intro has handed over to it, else null. */
	GameCanvas game() {
		return screen() instanceof GameCanvas ? (GameCanvas) screen() : null;
	}

	/** Runs the game until it shows the given mode; returns whether it did in time. */
	boolean waitForMode(int mode, long ms) {
		return waitFor(() -> game() != null && game().gameMode == mode, ms);
	}

	/** Lets the game run for the given time, handling the main looper meanwhile. */
	void run(long ms) {
		waitFor(() -> false, ms);
	}

	/** Runs the game until the condition holds or the time is out; returns the condition. */
	boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	/** A touch at (x, y) of the 480x320 screen, held for a few frames. */
	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		hold();
		touch(MotionEvent.ACTION_UP, x, y);
		hold();
	}

	/**
	 * Runs for 150 ms and on until the screen has painted two more frames (at most 3 s), so that the
	 * game's next frame has seen the input even on a slow machine.
	 */
	private void hold() {
		Canvas c = screen();
		int start = c.getFrameCount();
		run(150);
		waitFor(() -> screen() != c || c.getFrameCount() >= start + 2, 3000);
	}

	void touch(int action, int x, int y) {
		View v = view();
		float sx = v.getWidth() > 0 ? v.getWidth() / 480f : 1f;
		float sy = v.getHeight() > 0 ? v.getHeight() / 320f : 1f;
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x * sx, y * sy, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The save question at a story stage's end is up. */
	static boolean asking(GameCanvas g) {
		return g.gameMode == 3 && g.choiceList != null && g.choiceActive == 1;
	}

	static boolean isEnemy(Sprite s) {
		return s.kind >= 1 && s.kind <= 16;
	}

	/** The sprite of that name in the stage, or null. */
	static Sprite named(GameCanvas g, String name) {
		for (int i = 0; i < g.spriteList.size(); i++) {
			Sprite s = (Sprite) g.spriteList.get(i);
			if (name.equals(s.name)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Plays the stage with fightStep until end holds (at most 90 s), letting go of the pad then. While a
	 * dialog is up (busy), it lets go of the pad and hands the dialog to onBusy.
	 */
	boolean playUntil(BooleanSupplier end, Runnable onBusy) {
		GameCanvas g = game();
		return waitFor(() -> {
			if (end.getAsBoolean()) {
				releasePad();
				return true;
			}
			if (g.gameMode != 3 || g.loading) {
				return false;
			}
			if (g.busy) {
				releasePad();
				onBusy.run();
				return false;
			}
			fightStep();
			return false;
		}, 90000);
	}

	/** Lets go of the movement pad if fightStep holds it. */
	void releasePad() {
		if (padHeld) {
			touch(MotionEvent.ACTION_UP, PAD_X, PAD_Y);
			padHeld = false;
		}
	}

	/**
	 * One step of playing a stage through: walks right on the pad while no enemy is near, else turns
	 * to the nearest one and attacks with key 5. Set-up: each enemy is made weak (health 1) so that
	 * the fights, which are not what such a test is about, take one blow each.
	 */
	void fightStep() {
		GameCanvas g = game();
		Sprite hero = g.player;
		Sprite near = null;
		for (int i = 1; i < g.spriteList.size(); i++) {
			Sprite s = (Sprite) g.spriteList.get(i);
			if (isEnemy(s) && s.health > 0) {
				s.health = 1;
				if (near == null || Math.abs(s.posX - hero.posX) < Math.abs(near.posX - hero.posX)) {
					near = s;
				}
			}
		}
		if (near == null || Math.abs(near.posX - hero.posX) > 70) {
			if (!padHeld || hero.stateCode == 0) {
				touch(MotionEvent.ACTION_DOWN, PAD_X, PAD_Y);
				padHeld = true;
			}
			run(100);
			return;
		}
		releasePad();
		if (hero.stateCode == 0 && (near.posX < hero.posX) != ((hero.getDirection() & 1) != 0)) {
			key(near.posX < hero.posX ? KeyEvent.KEYCODE_4 : KeyEvent.KEYCODE_6);
		}
		key(KeyEvent.KEYCODE_5);
	}

	/** Presses and releases an Android key. */
	void key(int keyCode) {
		View v = view();
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		hold();
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		hold();
	}

	/** Writes the current screen's 480x320 frame as a PNG file. */
	void shot(File file) throws Exception {
		file.getParentFile().mkdirs();
		BufferedImage frame = screen().getFrame();
		if (dialog() != null) {
			frame = withDialog(frame, dialog());
		}
		ImageIO.write(frame, "png", file);
	}

	/** The frame with a plain box standing for the Android dialog over it: title, text, and buttons (positive left). */
	private static BufferedImage withDialog(BufferedImage frame, AlertDialog dialog) {
		BufferedImage out = new BufferedImage(480, 320, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(frame, 0, 0, null);
		g.setColor(new Color(0, 0, 0, 128));
		g.fillRect(0, 0, 480, 320);
		g.setColor(Color.WHITE);
		g.fillRect(90, 90, 300, 140);
		g.setColor(Color.BLACK);
		g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 16));
		ShadowAlertDialog s = shadowOf(dialog);
		CharSequence text = s.getMessage();
		if ((text == null || text.length() == 0) && s.getView() instanceof TextView) {
			text = ((TextView) s.getView()).getText();
		}
		g.drawString(s.getTitle() == null ? "" : s.getTitle().toString(), 105, 118);
		g.drawString(text == null ? "" : text.toString(), 105, 160);
		int[] which = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE };
		for (int i = 0; i < which.length; i++) {
			Button b = dialog.getButton(which[i]);
			if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) {
				g.drawRect(110 + i * 140, 190, 120, 30);
				g.drawString(b.getText().toString(), 150 + i * 140, 211);
			}
		}
		g.dispose();
		return out;
	}
}
