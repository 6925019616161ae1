/*
 * Each step lowers the static rollSeekBar by one, clamped at its minimum by setProgress, and only
 * then calls sendRoll, so the bar is updated first.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class MotorPitchMinusListener implements MyAddSubBtn.StepListener {

    final SettingMotorActivity motorActivity;

    MotorPitchMinusListener(SettingMotorActivity settingMotorActivity) {
        this.motorActivity = settingMotorActivity;
    }

    @Override
    public void onStep() {
        SettingMotorActivity.rollSeekBar.setProgress(SettingMotorActivity.rollSeekBar.getProgress() - 1);
        this.motorActivity.sendRoll();
    }
}
