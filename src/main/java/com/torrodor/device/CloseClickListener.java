/*
 * Click handler that closes the scan list screen by finishing the activity, without setting any
 * result.
 */
package com.torrodor.device;

import android.view.View;

class CloseClickListener implements android.view.View.OnClickListener {

    final ScanList activity;

    CloseClickListener(ScanList activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
