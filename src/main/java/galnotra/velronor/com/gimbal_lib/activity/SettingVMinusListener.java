/*
 * Each step from a MyAddSubBtn lowers the static followPitchSeekBar by one, clamped at its
 * minimum, and then calls sendFollowPitch on the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingVMinusListener implements MyAddSubBtn.StepListener {

    final SettingActivity settingActivity;

    SettingVMinusListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onStep() {
        SettingActivity.followPitchSeekBar.setProgress(SettingActivity.followPitchSeekBar.getProgress() - 1);
        this.settingActivity.sendFollowPitch();
    }
}
