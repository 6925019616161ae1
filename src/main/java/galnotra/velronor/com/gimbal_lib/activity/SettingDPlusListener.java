/*
 * Each step raises deadYawSeekBar by one, capped at the bar's maximum, before calling sendDeadYaw
 * on the stored activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingDPlusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingDPlusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.deadYawSeekBar.setProgress(SettingActivity.deadYawSeekBar.getProgress() + 1);
        this.settingActivity.sendDeadYaw();
    }
}
