package com.cylazo.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The midlet: shows the intro (GameCanvas2) and, when the intro has finished, the game.
 */
public final class GameMidlet extends MIDlet {
	public static GameMidlet instance;
	private boolean started;

	public GameMidlet() {
		instance = this;
	}

	@Override
	public void startApp() {
		// startApp is also MIDP's resume call; the intro is made only once.
		if (this.started) {
			return;
		}
		this.started = true;
		Display.getDisplay(this).setCurrent(new GameCanvas2());
	}

	@Override
	public void pauseApp() {
	}

	@Override
	public void destroyApp(final boolean unconditional) {
	}

	/**
	 * The hand-over: GameCanvas2 calls this from the end of its run() (its finally block), once
	 * the splash, the sound prompt and the animation are over, on the intro's own thread. The
	 * game canvas must be built here and not earlier: its constructor reads
	 * GameCanvas2.soundPlaying, which the prompt sets.
	 */
	static void showGame() {
		final GameMidlet midlet = instance;
		if (midlet == null || midlet.isDestroyed()) {
			return;
		}
		Display.getDisplay(midlet).setCurrent(new GameCanvas());
	}

	/** Ends the game as the exit dialog's yes does. */
	public static void quit() {
		if (instance != null) {
			instance.notifyDestroyed();
		}
		if (MeteoroidActivity.instance != null) {
			MeteoroidActivity.instance.safeExit();
		}
	}
}
