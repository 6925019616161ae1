package com.galnovio.gwhome;

import android.Manifest;
import android.content.DialogInterface;

import com.torrodor.ui.PermissionUtils;

/**
 * Positive button of the storage-denied dialog.
 */
class PermissionDialogListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	PermissionDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// When the rationale is not allowed, asking again would not show a prompt, hence the
		// settings redirect.
		if (!PermissionUtils.shouldShowRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// the request can no longer be shown, so send the user to the settings screen
			activity.waitingForSettings = true;
			PermissionUtils.openAppSettings(activity);
		} else {
			MainActivity.checkStoragePermission(activity);
		}
		// Dismissed on both paths, after the next step has started.
		dialog.dismiss();
	}
}
