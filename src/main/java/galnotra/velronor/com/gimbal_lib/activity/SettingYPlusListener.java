/*
 * Each step raises rockerPitchSeekBar by one, with setProgress capping it at the maximum, and only
 * then calls sendRockerPitch on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingYPlusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingYPlusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.rockerPitchSeekBar.setProgress(SettingActivity.rockerPitchSeekBar.getProgress() + 1);
        this.settingActivity.sendRockerPitch();
    }
}
