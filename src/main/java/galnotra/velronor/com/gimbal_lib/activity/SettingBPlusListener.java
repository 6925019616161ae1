/*
 * Each step raises deadPitchSeekBar by one, stopping at the bar's maximum, and afterwards calls
 * sendDeadPitch on the stored activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingBPlusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingBPlusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.deadPitchSeekBar.setProgress(SettingActivity.deadPitchSeekBar.getProgress() + 1);
        this.settingActivity.sendDeadPitch();
    }
}
