/*
 * Toggles scanning from a button: stops the scan while activity.busy says one is running,
 * otherwise starts one with a new ScanStateListener that keeps busy up to date.
 */
package com.torrodor.device;

import android.view.View;

class ScanToggleClickListener implements android.view.View.OnClickListener {

    final ScanList activity;

    ScanToggleClickListener(ScanList activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.busy) {
            activity.bleManager.stopScan();
        } else {
            activity.bleManager.startScan(new ScanStateListener(activity));
        }
    }
}
