/*
 * Each step moves the static trimRollSeekBar down by one, clamped at its minimum, before calling
 * sendTrimRoll on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingFMinusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingFMinusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.trimRollSeekBar.setProgress(SettingActivity.trimRollSeekBar.getProgress() - 1);
        this.settingActivity.sendTrimRoll();
    }
}
