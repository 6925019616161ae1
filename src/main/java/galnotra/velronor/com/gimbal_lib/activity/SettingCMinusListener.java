/*
 * Each step moves the static deadRollSeekBar down by one, clamped at its minimum, before calling
 * sendDeadRoll on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingCMinusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingCMinusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.deadRollSeekBar.setProgress(SettingActivity.deadRollSeekBar.getProgress() - 1);
        this.settingActivity.sendDeadRoll();
    }
}
