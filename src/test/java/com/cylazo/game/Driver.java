package com.cylazo.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the program as a user does and drives it by taps and keys through the device view. */
final class Driver {
	final ActivityController<MeteoroidActivity> controller;
	final MeteoroidActivity activity;

	private Driver() {
		controller = Robolectric.buildActivity(MeteoroidActivity.class).setup();
		activity = controller.get();
	}

	static Driver start() {
		return new Driver();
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
		run(150);
		touch(MotionEvent.ACTION_UP, x, y);
		run(150);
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

	/** Presses and releases an Android key. */
	void key(int keyCode) {
		View v = view();
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		run(150);
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		run(150);
	}

	/** Writes the current screen's 480x320 frame as a PNG file. */
	void shot(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(screen().getFrame(), "png", file);
	}
}
