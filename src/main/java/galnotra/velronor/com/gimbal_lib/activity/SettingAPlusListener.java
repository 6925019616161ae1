/*
 * Each step raises rockerYawSeekBar by one, with setProgress capping it at the maximum, before
 * calling sendRockerYaw on the stored activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingAPlusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingAPlusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.rockerYawSeekBar.setProgress(SettingActivity.rockerYawSeekBar.getProgress() + 1);
        this.settingActivity.sendRockerYaw();
    }
}
