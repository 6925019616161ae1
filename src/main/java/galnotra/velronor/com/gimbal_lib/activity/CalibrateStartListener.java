/*
 * On click, shows CalibrateActivity's static exit dialog and binds its two buttons again each
 * time. "No" only dismisses the dialog; "yes" dismisses it, clears three static calibration flags
 * and finishes the activity given at construction.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

class CalibrateStartListener
        implements View.OnClickListener {
    final CalibrateActivity calibrateActivity;

    CalibrateStartListener(CalibrateActivity activity) {
        calibrateActivity = activity;
    }

    @Override
    public void onClick(View view) {
        CalibrateActivity.exitDialog.show();

        CalibrateActivity.noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalibrateActivity.exitDialog.dismiss();
            }
        });
        CalibrateActivity.yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalibrateActivity.exitDialog.dismiss();
                // These flags are static, so they outlive this activity instance and are reset
                // here before it finishes.
                CalibrateActivity.pollRunning = false;
                CalibrateActivity.finishRequested = false;
                CalibrateActivity.axisStepDone = false;
                CalibrateStartListener.this.calibrateActivity.finish();
            }
        });
    }
}
