/*
 * Each step raises rollSeekBar by one and afterwards calls sendRoll; the bar changes first, and
 * setProgress keeps it within the bar's maximum.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class MotorPitchPlusListener implements MyAddSubBtn.StepListener {

    final SettingMotorActivity motorActivity;

    MotorPitchPlusListener(SettingMotorActivity settingMotorActivity) {
        this.motorActivity = settingMotorActivity;
    }

    @Override
    public void onStep() {
        SettingMotorActivity.rollSeekBar.setProgress(SettingMotorActivity.rollSeekBar.getProgress() + 1);
        this.motorActivity.sendRoll();
    }
}
