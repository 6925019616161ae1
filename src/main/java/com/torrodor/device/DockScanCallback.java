/*
 * After a dock connect attempt, shows the dock list's spinner on success, then redraws the list
 * and refreshes the scan list's device state whatever the result.
 */
package com.torrodor.device;

import app.bluetooth.DockController;

class DockScanCallback implements DockController.ConnectResultListener {

    final ScanList activity;

    DockScanCallback(ScanList activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean isSuccessful) {
        if (activity.dockAdapter != null) {
            if (isSuccessful) {
                activity.dockAdapter.setShowProgress(true);
            }
            activity.dockAdapter.notifyDataSetChanged();
            activity.refreshDeviceState();
        }
    }

}
