/*
 * A Runnable that, when run, replaces the activity's content with the layout resource id captured
 * at construction.
 */
package com.cylazo.game;

final class ContentLayoutRunnable implements Runnable {
	private final int layoutId;
	final MeteoroidActivity activity;
	
	ContentLayoutRunnable(MeteoroidActivity activity, final int layoutId) {
		this.activity = activity;
		this.layoutId = layoutId;
	}

	@Override
	public final void run() {
		activity.setContentView(this.layoutId);
	}
}
