/*
 * Click handler that only asks the settings screen to show its calibration confirmation dialog.
 */
package com.velronor.home;

import android.view.View;

class CalibrateClickListener implements View.OnClickListener {
    final SettingActivity activity;

    CalibrateClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        SettingActivity.showCalibrateConfirm(activity);
    }
}
