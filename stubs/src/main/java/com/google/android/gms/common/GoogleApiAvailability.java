// Stands in for Google Play services' availability helper (com.google.android.gms:play-services-base), which Maven
// Central does not serve. Called members only: the dialog that tells the user to install or update Play services.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/** Play services' availability; here the error dialog only names the status code. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services are not available (" + errorCode + ")")
                .setOnCancelListener(cancelListener).setPositiveButton(android.R.string.ok, null).create();
    }
}
