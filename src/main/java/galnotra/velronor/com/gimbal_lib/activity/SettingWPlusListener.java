/*
 * Each step raises followRollSeekBar by one, with setProgress stopping at the bar's maximum, and
 * afterwards calls sendFollowRoll on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingWPlusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingWPlusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.followRollSeekBar.setProgress(SettingActivity.followRollSeekBar.getProgress() + 1);
        this.settingActivity.sendFollowRoll();
    }
}
