/*
 * Each step lowers the static deadPitchSeekBar by one, clamped at its minimum by setProgress, and
 * only then calls sendDeadPitch on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingBMinusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingBMinusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.deadPitchSeekBar.setProgress(SettingActivity.deadPitchSeekBar.getProgress() - 1);
        this.settingActivity.sendDeadPitch();
    }
}
