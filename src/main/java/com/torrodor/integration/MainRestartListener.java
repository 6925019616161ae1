/*
 * Dialog button handler that, for the positive button only, calls Main.toggleRecording with the
 * enabled value fixed at construction; other buttons do nothing here.
 */
package com.torrodor.integration;

import android.content.DialogInterface;

class MainRestartListener implements DialogInterface.OnClickListener {
    final Main activity;
    final boolean enabled;

    MainRestartListener(Main activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Main.toggleRecording(activity, enabled);
        }
    }
}
