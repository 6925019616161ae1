/*
 * Handles the roll strength radio group. For the checked choice it converts the roll seek bar's
 * current position from the stored level to the new one through SettingMotorActivity.computeAngle.
 * It then moves the bar to the result, stores the new level in the static rollLevel, and passes
 * the angle and level to sendCommand. Levels are coded 0 for weak, 1 for middle and 2 for strong,
 * and the bar holds the angle minus 20.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.widget.RadioGroup;

import com.torrodor.hohemstudiox.R;

class MotorRollListener
        implements RadioGroup.OnCheckedChangeListener {
    final SettingMotorActivity motorActivity;

    MotorRollListener(SettingMotorActivity activity) {
        motorActivity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int progress = SettingMotorActivity.rollSeekBar.getProgress();
        int checkedButton = group.getCheckedRadioButtonId();
        // Fallback when the stored level already equals the checked one or is outside 0 to 2: no
        // conversion runs, so the angle is 20 and the bar returns to 0.
        int angle = 20;
        if (checkedButton == R.id.rollWeak) {
            int level = SettingMotorActivity.rollLevel;
            byte middle = SettingMotorActivity.levelMiddle;
            if (level == 1) {
                angle = SettingMotorActivity.computeAngle(this.motorActivity, 1, 0, progress);
            } else {
                int currentLevel = SettingMotorActivity.rollLevel;
                byte strong = SettingMotorActivity.levelStrong;
                if (currentLevel == 2) {
                    angle = SettingMotorActivity.computeAngle(this.motorActivity, 2, 0, progress);
                }
            }
            // The bar is offset by 20, so an angle of 35 sets progress 15.
            SettingMotorActivity.rollSeekBar.setProgress(angle - 20);
            byte weak = SettingMotorActivity.levelWeak;
            SettingMotorActivity.rollLevel = 0;
            // Weak goes out with command code 131 and level 0; the middle and strong branches use
            // code 130 with the freshly stored rollLevel.
            motorActivity.sendCommand(131, (byte) (-127), angle, 0);
        }
        if (checkedButton == R.id.rollMiddle) {
            int level = SettingMotorActivity.rollLevel;
            byte weak = SettingMotorActivity.levelWeak;
            // The conversion is chosen by the level stored before this change, so rollLevel is
            // overwritten only after computeAngle has run.
            if (level == 0) {
                angle = SettingMotorActivity.computeAngle(this.motorActivity, 0, 1, progress);
            }
            int currentLevel = SettingMotorActivity.rollLevel;
            byte strong = SettingMotorActivity.levelStrong;
            if (currentLevel == 2) {
                angle = SettingMotorActivity.computeAngle(this.motorActivity, 2, 1, progress);
            }
            byte middle = SettingMotorActivity.levelMiddle;
            SettingMotorActivity.rollLevel = 1;
            SettingMotorActivity.rollSeekBar.setProgress(angle - 20);
            motorActivity.sendCommand(130, (byte) (-127), angle, SettingMotorActivity.rollLevel);
        }
        if (checkedButton == R.id.rollStrong) {
            int level = SettingMotorActivity.rollLevel;
            byte weak = SettingMotorActivity.levelWeak;
            if (level == 0) {
                angle = SettingMotorActivity.computeAngle(this.motorActivity, 0, 2, progress);
            }
            int currentLevel = SettingMotorActivity.rollLevel;
            byte middle = SettingMotorActivity.levelMiddle;
            if (currentLevel == 1) {
                angle = SettingMotorActivity.computeAngle(this.motorActivity, 1, 2, progress);
            }
            byte strong = SettingMotorActivity.levelStrong;
            SettingMotorActivity.rollLevel = 2;
            SettingMotorActivity.rollSeekBar.setProgress(angle - 20);
            motorActivity.sendCommand(130, (byte) (-127), angle, SettingMotorActivity.rollLevel);
        }
    }
}
