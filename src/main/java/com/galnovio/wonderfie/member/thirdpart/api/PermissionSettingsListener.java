/*
 * Positive-button handler for the account-permission dialog built in
 * GoogleLoginManager.handlePermissionResult; it dismisses the dialog, then opens the app's
 * settings screen through the owner's context.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.content.DialogInterface;

import com.torrodor.ui.PermissionUtils;

class PermissionSettingsListener implements DialogInterface.OnClickListener {

    final GoogleLoginManager owner;

    PermissionSettingsListener(GoogleLoginManager owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        PermissionUtils.openAppSettings(this.owner.context);
    }
}
