/*
 * Each step lowers the static followRollSeekBar by one, clamped at its minimum by setProgress, and
 * only then calls sendFollowRoll on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingWMinusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingWMinusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.followRollSeekBar.setProgress(SettingActivity.followRollSeekBar.getProgress() - 1);
        this.settingActivity.sendFollowRoll();
    }
}
