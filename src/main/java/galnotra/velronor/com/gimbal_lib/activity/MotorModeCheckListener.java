/*
 * Reacts to a change in the pitch level radio group of SettingMotorActivity. It converts the pitch
 * seek bar position from the stored level to the newly checked one with computeAngle, moves the
 * bar to the result, and records the new level in the static pitchLevel. It then sends the angle
 * and level with sendCommand. computeAngle needs the old level, so pitchLevel is overwritten only
 * after the conversion.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.widget.RadioGroup;

import com.torrodor.hohemstudiox.R;

class MotorModeCheckListener implements RadioGroup.OnCheckedChangeListener {

    /**
     * This instance is passed to computeAngle and used for sendCommand; every other value is read
     * through static fields.
     */
    final SettingMotorActivity motorActivity;

    MotorModeCheckListener(SettingMotorActivity settingMotorActivity) {
        this.motorActivity = settingMotorActivity;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // The raw progress is passed to computeAngle unchanged, without the 20 offset that is
        // added back when the bar is set.
        int pitchAngle = SettingMotorActivity.pitchSeekBar.getProgress();
        // This is kept when the checked level equals the stored one or matches no branch: the bar
        // then goes to progress 0 and an angle of 20 is sent.
        int motorBaseAngle = 20;
        byte motorBase = (byte) 0x81;
        // The switch uses the group's current checked id, not the id argument.
        int checkState = radioGroup.getCheckedRadioButtonId();
        switch (checkState) {
            case R.id.pitchWeak:
                if (SettingMotorActivity.pitchLevel == SettingMotorActivity.levelMiddle) {
                    motorBaseAngle = SettingMotorActivity.computeAngle(motorActivity, SettingMotorActivity.levelMiddle, SettingMotorActivity.levelWeak, pitchAngle);
                } else if (SettingMotorActivity.pitchLevel == SettingMotorActivity.levelStrong) {
                    motorBaseAngle = SettingMotorActivity.computeAngle(motorActivity, SettingMotorActivity.levelStrong, SettingMotorActivity.levelWeak, pitchAngle);
                }
                // Progress is kept 20 below the angle, so an angle of 35 puts the bar at 15.
                SettingMotorActivity.pitchSeekBar.setProgress(motorBaseAngle - 20);
                SettingMotorActivity.pitchLevel = SettingMotorActivity.levelWeak;
                // The weak case passes 0x83 as the first argument, while middle and strong pass
                // 0x81; motorBase is 0x81 in all three.
                motorActivity.sendCommand(0x83, motorBase, motorBaseAngle, SettingMotorActivity.levelWeak);
                break;

            case R.id.pitchMiddle:
                if (SettingMotorActivity.pitchLevel == SettingMotorActivity.levelWeak) {
                    motorBaseAngle = SettingMotorActivity.computeAngle(motorActivity, SettingMotorActivity.levelWeak, SettingMotorActivity.levelMiddle, pitchAngle);
                }
                if (SettingMotorActivity.pitchLevel == SettingMotorActivity.levelStrong) {
                    motorBaseAngle = SettingMotorActivity.computeAngle(motorActivity, SettingMotorActivity.levelStrong, SettingMotorActivity.levelMiddle, pitchAngle);
                }
                SettingMotorActivity.pitchLevel = SettingMotorActivity.levelMiddle;
                SettingMotorActivity.pitchSeekBar.setProgress(motorBaseAngle - 20);

                motorActivity.sendCommand(0x81, motorBase, motorBaseAngle, SettingMotorActivity.levelMiddle);
                break;
            case R.id.pitchStrong:
                if (SettingMotorActivity.pitchLevel == SettingMotorActivity.levelWeak) {
                    motorBaseAngle = SettingMotorActivity.computeAngle(motorActivity, SettingMotorActivity.levelWeak, SettingMotorActivity.levelStrong, pitchAngle);
                }
                if (SettingMotorActivity.pitchLevel == SettingMotorActivity.levelMiddle) {
                    motorBaseAngle = SettingMotorActivity.computeAngle(motorActivity, SettingMotorActivity.levelMiddle, SettingMotorActivity.levelStrong, pitchAngle);
                }
                SettingMotorActivity.pitchLevel = SettingMotorActivity.levelStrong;
                SettingMotorActivity.pitchSeekBar.setProgress(motorBaseAngle - 20);
                motorActivity.sendCommand(0x81, motorBase, motorBaseAngle, SettingMotorActivity.levelStrong);
                break;
            // Any other id leaves the bar, pitchLevel and the device untouched.
            default:
                break;
        }
    }
}
