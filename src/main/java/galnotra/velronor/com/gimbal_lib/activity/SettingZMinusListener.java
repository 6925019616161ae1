/*
 * Each step lowers the static rockerRollSeekBar by one, clamped at its minimum by setProgress, and
 * afterwards calls sendRockerRoll on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingZMinusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingZMinusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.rockerRollSeekBar.setProgress(SettingActivity.rockerRollSeekBar.getProgress() - 1);
        this.settingActivity.sendRockerRoll();
    }
}
