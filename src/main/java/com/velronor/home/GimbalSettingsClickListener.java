/*
 * Click handler for the gimbal settings row, routed through runGimbalAction so that screen opens
 * only after gimbal mode.
 */
package com.velronor.home;

import android.view.View;

class GimbalSettingsClickListener implements View.OnClickListener {
    final SettingActivity activity;

    GimbalSettingsClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        SettingActivity.launchGimbalSettings(this.activity);
    }
}
