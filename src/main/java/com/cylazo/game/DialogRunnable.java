/*
 * A Runnable that, when run, builds an AlertDialog on the activity with the captured view as its
 * body and shows it at once; the title is set only when it is non-null.
 */
package com.cylazo.game;

import android.app.AlertDialog;
import android.view.View;

final class DialogRunnable implements Runnable {
	private final String title;
	private final View view;
	final MeteoroidActivity activity;
	
	DialogRunnable(MeteoroidActivity activity, final String title, final View view) {
		this.activity = activity;
		this.title = title;
		this.view = view;
	}

	@Override
	public final void run() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (this.title != null) {
			builder.setTitle(this.title);
		}
		builder.setView(this.view);
		builder.create().show();
	}
}
