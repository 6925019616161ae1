package com.torrodor.integration;

import android.content.DialogInterface;

/**
 * Confirmation dialog handler that, on the positive button alone, calls Main.toggleRecording with
 * the enabled flag stored at construction; any other button has no effect here.
 */
class RestartDialogListener implements DialogInterface.OnClickListener {
    final Main activity;
    final boolean enabled;

    RestartDialogListener(Main activity, boolean enabled) {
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
