/*
 * A Runnable that, when run, makes the captured view the activity's content and then gives that
 * view input focus.
 */
package com.cylazo.game;

import android.view.View;

final class ContentViewRunnable implements Runnable {
	private final View view;
	final MeteoroidActivity activity;
	
	ContentViewRunnable(MeteoroidActivity activity, final View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void run() {
		activity.setContentView(this.view);
		this.view.requestFocus();
	}
}
