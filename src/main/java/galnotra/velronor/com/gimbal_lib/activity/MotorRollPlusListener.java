/*
 * Each step moves yawSeekBar up by one, with setProgress stopping it at the bar's maximum, and
 * then calls sendYaw on the stored activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class MotorRollPlusListener implements MyAddSubBtn.StepListener {

    final SettingMotorActivity motorActivity;

    MotorRollPlusListener(SettingMotorActivity settingMotorActivity) {
        this.motorActivity = settingMotorActivity;
    }

    @Override
    public void onStep() {
        SettingMotorActivity.yawSeekBar.setProgress(SettingMotorActivity.yawSeekBar.getProgress() + 1);
        this.motorActivity.sendYaw();
    }
}
