/*
 * Each step raises trimPitchSeekBar by one, with setProgress stopping at the maximum, and
 * afterwards calls sendTrimPitch on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingEPlusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingEPlusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.trimPitchSeekBar.setProgress(SettingActivity.trimPitchSeekBar.getProgress() + 1);
        this.settingActivity.sendTrimPitch();
    }
}
