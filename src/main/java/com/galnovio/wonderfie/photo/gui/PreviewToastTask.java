/*
 * A runnable that closes the app-wide progress indicator and then shows the given message as a
 * long toast against the preview activity.
 */
package com.galnovio.wonderfie.photo.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;

class PreviewToastTask implements Runnable {
    final PhotoPreviewActivity activity;
    final String message;

    PreviewToastTask(PhotoPreviewActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        WFApp.getInstance().dismissProgress();
        Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
    }
}
