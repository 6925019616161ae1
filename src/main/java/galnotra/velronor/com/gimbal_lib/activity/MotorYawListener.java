/*
 * Handles the yaw strength radio group the same way as the roll one. For the checked weak, middle
 * or strong choice it converts the yaw seek bar position from the stored yawLevel to the new level
 * with SettingMotorActivity.computeAngle. It then moves the bar, stores the new level and sends
 * the angle. Levels are 0 weak, 1 middle, 2 strong, and the bar holds the angle minus 20.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.widget.RadioGroup;

import com.torrodor.hohemstudiox.R;

class MotorYawListener
        implements RadioGroup.OnCheckedChangeListener {
    final SettingMotorActivity motorActivity;

    MotorYawListener(SettingMotorActivity activity) {
        motorActivity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int progress = SettingMotorActivity.yawSeekBar.getProgress();
        int checkedButton = group.getCheckedRadioButtonId();
        // Stays 20 when the stored level equals the checked one or is outside 0 to 2, which resets
        // the bar to progress 0.
        int angle = 20;
        if (checkedButton == R.id.YawWeak) {
            int level = SettingMotorActivity.yawLevel;
            byte middle = SettingMotorActivity.levelMiddle;
            if (level == 1) {
                angle = SettingMotorActivity.computeAngle(this.motorActivity, 1, 0, progress);
            } else {
                int currentLevel = SettingMotorActivity.yawLevel;
                byte strong = SettingMotorActivity.levelStrong;
                if (currentLevel == 2) {
                    angle = SettingMotorActivity.computeAngle(this.motorActivity, 2, 0, progress);
                }
            }
            // Example: converting to angle 42 sets the bar to 22.
            SettingMotorActivity.yawSeekBar.setProgress(angle - 20);
            byte weak = SettingMotorActivity.levelWeak;
            SettingMotorActivity.yawLevel = 0;
            motorActivity.sendCommand(131, (byte) (-127), angle, 0);
        }
        if (checkedButton == R.id.YawMiddle) {
            int level = SettingMotorActivity.yawLevel;
            byte weak = SettingMotorActivity.levelWeak;
            // Each branch picks the conversion by the level stored before this change, so yawLevel
            // is overwritten only after computeAngle runs.
            if (level == 0) {
                angle = SettingMotorActivity.computeAngle(this.motorActivity, 0, 1, progress);
            }
            int currentLevel = SettingMotorActivity.yawLevel;
            byte strong = SettingMotorActivity.levelStrong;
            if (currentLevel == 2) {
                angle = SettingMotorActivity.computeAngle(this.motorActivity, 2, 1, progress);
            }
            SettingMotorActivity.yawSeekBar.setProgress(angle - 20);
            byte middle = SettingMotorActivity.levelMiddle;
            SettingMotorActivity.yawLevel = 1;
            // Every yaw branch sends command code 131, passing the level as a literal that matches
            // the yawLevel just stored.
            motorActivity.sendCommand(131, (byte) (-127), angle, 1);
        }
        if (checkedButton == R.id.YawStrong) {
            int level = SettingMotorActivity.yawLevel;
            byte weak = SettingMotorActivity.levelWeak;
            if (level == 0) {
                angle = SettingMotorActivity.computeAngle(this.motorActivity, 0, 2, progress);
            }
            int currentLevel = SettingMotorActivity.yawLevel;
            byte middle = SettingMotorActivity.levelMiddle;
            if (currentLevel == 1) {
                angle = SettingMotorActivity.computeAngle(this.motorActivity, 1, 2, progress);
            }
            SettingMotorActivity.yawSeekBar.setProgress(angle - 20);
            byte strong = SettingMotorActivity.levelStrong;
            SettingMotorActivity.yawLevel = 2;
            motorActivity.sendCommand(131, (byte) (-127), angle, 2);
        }
    }
}
