/*
 * Each step moves trimRollSeekBar up by one, capped at its maximum by setProgress, and then calls
 * sendTrimRoll on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingFPlusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingFPlusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.trimRollSeekBar.setProgress(SettingActivity.trimRollSeekBar.getProgress() + 1);
        this.settingActivity.sendTrimRoll();
    }
}
