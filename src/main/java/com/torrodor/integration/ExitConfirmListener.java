package com.torrodor.integration;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {
    final Main activity;

    ExitConfirmListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button acts: the activity restarts or finishes depending on DeviceHelper.isTaskRoot.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (com.blankj.utilcode.util.DeviceHelper.isTaskRoot(activity)) {
                activity.restartActivity();
            } else {
                activity.finish();
            }
        }
    }
}
