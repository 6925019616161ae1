/*
 * Click handler that sets the scan list screen's result to RESULT_OK and then finishes it, so the
 * screen that launched it receives a confirmation.
 */
package com.torrodor.device;

import android.app.Activity;
import android.view.View;

class ConfirmClickListener implements android.view.View.OnClickListener {

    final ScanList activity;

    ConfirmClickListener(ScanList activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
