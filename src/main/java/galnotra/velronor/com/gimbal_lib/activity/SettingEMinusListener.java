/*
 * Each step from a MyAddSubBtn lowers the static trimPitchSeekBar by one, clamped at its minimum,
 * and then calls sendTrimPitch on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingEMinusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingEMinusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.trimPitchSeekBar.setProgress(SettingActivity.trimPitchSeekBar.getProgress() - 1);
        this.settingActivity.sendTrimPitch();
    }
}
