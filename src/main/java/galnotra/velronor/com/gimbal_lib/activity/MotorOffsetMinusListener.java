/*
 * Each step from a MyAddSubBtn lowers pitchSeekBar by one, with setProgress clamping at the bar's
 * minimum, and only then calls sendPitch on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class MotorOffsetMinusListener implements MyAddSubBtn.StepListener {

    final SettingMotorActivity motorActivity;

    MotorOffsetMinusListener(SettingMotorActivity settingMotorActivity) {
        this.motorActivity = settingMotorActivity;
    }

    @Override
    public void onStep() {
        SettingMotorActivity.pitchSeekBar.setProgress(SettingMotorActivity.pitchSeekBar.getProgress() - 1);
        this.motorActivity.sendPitch();
    }
}
