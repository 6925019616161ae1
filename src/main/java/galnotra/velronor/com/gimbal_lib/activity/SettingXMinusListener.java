/*
 * Each step moves the static followYawSeekBar down by one, clamped at its minimum, before calling
 * sendFollowYaw on the stored activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingXMinusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingXMinusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.followYawSeekBar.setProgress(SettingActivity.followYawSeekBar.getProgress() - 1);
        this.settingActivity.sendFollowYaw();
    }
}
