/*
 * Click handler for an exit dialog where only the positive button acts: it calls notifyDestroyed
 * on the activity's midlet, then safeExit, clears MIDPDevice.is_pb and reports the dialog closed;
 * other buttons do nothing.
 */
package com.cylazo.game;

import android.content.DialogInterface;

import org.meteoroid.plugin.device.MIDPDevice;

final class ExitConfirmListener implements DialogInterface.OnClickListener {
	final MeteoroidActivity activity;
	
	ExitConfirmListener(MeteoroidActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			activity.midlet.notifyDestroyed();
			activity.safeExit();
			MIDPDevice.is_pb = false;
			activity.onExitDialogClosed();
		}
	}
}
