/*
 * Each step moves followYawSeekBar up by one, capped at its maximum, and then calls sendFollowYaw
 * on the stored activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingXPlusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingXPlusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.followYawSeekBar.setProgress(SettingActivity.followYawSeekBar.getProgress() + 1);
        this.settingActivity.sendFollowYaw();
    }
}
