/*
 * Click handler that closes CalibrateActivity's static finished dialog and then finishes the
 * activity it was built with.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

class CalibrateDismissListener
        implements View.OnClickListener {
    final CalibrateActivity calibrateActivity;

    CalibrateDismissListener(CalibrateActivity activity) {
        calibrateActivity = activity;
    }

    @Override
    public void onClick(View view) {
        CalibrateActivity.finishedDialog.dismiss();
        this.calibrateActivity.finish();
    }
}
