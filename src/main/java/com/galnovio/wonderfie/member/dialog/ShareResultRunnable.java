/*
 * Posted to the UI thread by notifyShareSucceeded and notifyShareFailed; it closes the blocking
 * progress and shows the result message as a long toast.
 */
package com.galnovio.wonderfie.member.dialog;

import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;

class ShareResultRunnable implements Runnable {
    final ShareDialog dialog;
    final String message;

    ShareResultRunnable(ShareDialog dialog, String message) {
        this.dialog = dialog;
        this.message = message;
    }

    @Override
    public void run() {
        WFApp.getInstance().dismissProgress();
        Toast.makeText(dialog.activity, message, Toast.LENGTH_LONG).show();
    }
}
