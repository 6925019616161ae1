/*
 * Each step raises rockerRollSeekBar by one, stopping at the bar's maximum, before calling
 * sendRockerRoll on the stored activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingZPlusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingZPlusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.rockerRollSeekBar.setProgress(SettingActivity.rockerRollSeekBar.getProgress() + 1);
        this.settingActivity.sendRockerRoll();
    }
}
