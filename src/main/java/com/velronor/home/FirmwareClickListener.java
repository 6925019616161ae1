/*
 * Click handler for the firmware row, routed through runGimbalAction so the upgrade screen opens
 * after gimbal mode.
 */
package com.velronor.home;

import android.view.View;

class FirmwareClickListener implements View.OnClickListener {
    final SettingActivity activity;

    FirmwareClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        SettingActivity.launchGimbalUpgrade(activity);
    }
}
