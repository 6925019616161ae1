/*
 * Each step from a MyAddSubBtn lowers the static rockerPitchSeekBar by one, clamped at its
 * minimum, and then calls sendRockerPitch on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingYMinusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingYMinusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.rockerPitchSeekBar.setProgress(SettingActivity.rockerPitchSeekBar.getProgress() - 1);
        this.settingActivity.sendRockerPitch();
    }
}
