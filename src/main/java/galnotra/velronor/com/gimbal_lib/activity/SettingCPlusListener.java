/*
 * Each step moves deadRollSeekBar up by one, capped at its maximum by setProgress, and then calls
 * sendDeadRoll on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingCPlusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingCPlusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.deadRollSeekBar.setProgress(SettingActivity.deadRollSeekBar.getProgress() + 1);
        this.settingActivity.sendDeadRoll();
    }
}
