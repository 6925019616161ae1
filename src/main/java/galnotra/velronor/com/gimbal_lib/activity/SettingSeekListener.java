/*
 * Step handler for an add/sub button: it raises SettingActivity's static follow-pitch seek bar by
 * one, then has the activity send the new follow-pitch value.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.widget.SeekBar;

import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

class SettingSeekListener
        implements MyAddSubBtn.StepListener {
    final SettingActivity settingActivity;

    SettingSeekListener(SettingActivity activity) {
        settingActivity = activity;
    }

    @Override
    public void onStep() {
        SeekBar seekBar = SettingActivity.followPitchSeekBar;
        seekBar.setProgress(1 + seekBar.getProgress());
        this.settingActivity.sendFollowPitch();
    }
}
