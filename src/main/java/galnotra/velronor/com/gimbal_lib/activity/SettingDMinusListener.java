/*
 * Each step lowers the static deadYawSeekBar by one, clamped at its minimum, and then calls
 * sendDeadYaw on the stored activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingDMinusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingDMinusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.deadYawSeekBar.setProgress(SettingActivity.deadYawSeekBar.getProgress() - 1);
        this.settingActivity.sendDeadYaw();
    }
}
