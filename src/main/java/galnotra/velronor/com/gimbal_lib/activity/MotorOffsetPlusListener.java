/*
 * Each step from a MyAddSubBtn raises the static pitchSeekBar by one, clamped by setProgress at
 * the bar's maximum, and then calls sendPitch on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class MotorOffsetPlusListener implements MyAddSubBtn.StepListener {

    final SettingMotorActivity motorActivity;

    MotorOffsetPlusListener(SettingMotorActivity settingMotorActivity) {
        this.motorActivity = settingMotorActivity;
    }

    @Override
    public void onStep() {
        SettingMotorActivity.pitchSeekBar.setProgress(SettingMotorActivity.pitchSeekBar.getProgress() + 1);
        this.motorActivity.sendPitch();
    }
}
