/*
 * Each step from a MyAddSubBtn lowers the static rockerYawSeekBar by one, clamped at its minimum,
 * and then calls sendRockerYaw on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingAMinusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingAMinusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.rockerYawSeekBar.setProgress(SettingActivity.rockerYawSeekBar.getProgress() - 1);
        this.settingActivity.sendRockerYaw();
    }
}
