package com.cylazo.game;

import android.content.DialogInterface;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program and plays the steps of the system property play.steps (see README), writing the
 * screens under target/play/. Not a test: surefire's patterns leave it out; run it with -Dtest=Play.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	@Test
	public void play() throws Exception {
		File dir = new File("target/play");
		Driver d = Driver.start();
		int n = 0;
		for (String step : System.getProperty("play.steps", "wait 5000").split(";")) {
			String[] w = step.trim().split("\\s+");
			switch (w[0]) {
			case "wait":
				d.run(Long.parseLong(w[1]));
				break;
			case "tap":
				d.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				break;
			case "key":
				d.key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1].toUpperCase()));
				break;
			case "dialog":
				if (w[1].equals("close")) {
					Driver.dialog().onBackPressed();
					d.run(150);
				} else {
					d.pressDialogButton(w[1].equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
				}
				break;
			case "background":
				d.controller.pause().stop();
				d.run(150);
				break;
			case "foreground":
				d.controller.restart().resume();
				d.run(150);
				break;
			case "shot":
				d.shot(new File(dir, w[1] + ".png"));
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
			d.shot(new File(dir, "step-" + (++n) + ".png"));
		}
	}
}
