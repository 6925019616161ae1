/*
 * Each step from a MyAddSubBtn moves the static yawSeekBar down by one, clamped at its minimum,
 * before calling sendYaw on the stored activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class MotorRollMinusListener implements MyAddSubBtn.StepListener {

    final SettingMotorActivity motorActivity;

    MotorRollMinusListener(SettingMotorActivity settingMotorActivity) {
        this.motorActivity = settingMotorActivity;
    }

    @Override
    public void onStep() {
        SettingMotorActivity.yawSeekBar.setProgress(SettingMotorActivity.yawSeekBar.getProgress() - 1);
        this.motorActivity.sendYaw();
    }
}
