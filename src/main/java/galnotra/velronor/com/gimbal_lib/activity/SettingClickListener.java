/*
 * Forwards any click on the view it is attached to to SettingActivity.handleBackExit, whichever
 * view was clicked.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

class SettingClickListener implements View.OnClickListener {

    final SettingActivity settingActivity;

    SettingClickListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
        this.settingActivity.handleBackExit();
    }
}
