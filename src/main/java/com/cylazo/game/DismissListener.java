/*
 * Click handler that dismisses the dialog, tells the activity its exit dialog closed and clears
 * MIDPDevice.is_pb, whatever button was pressed.
 */
package com.cylazo.game;

import android.content.DialogInterface;

import org.meteoroid.plugin.device.MIDPDevice;

final class DismissListener implements DialogInterface.OnClickListener {
	final MeteoroidActivity activity;
	
	DismissListener(MeteoroidActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int which) {
		dialogInterface.dismiss();
		activity.onExitDialogClosed();
		MIDPDevice.is_pb = false;
	}
}
