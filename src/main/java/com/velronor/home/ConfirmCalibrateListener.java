/*
 * Positive button of the calibration dialog, which hands the calibration launcher to
 * runGimbalAction so it opens only after the dock enters gimbal mode.
 */
package com.velronor.home;

import android.content.DialogInterface;

class ConfirmCalibrateListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    ConfirmCalibrateListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.runGimbalAction(activity.calibrateLauncher);
    }
}
