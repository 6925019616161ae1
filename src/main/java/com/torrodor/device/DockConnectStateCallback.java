/*
 * When the dock connection reports ready, switches to the UI thread to stop the dock list's
 * spinner, redraw the list and refresh the scan list's device state.
 */
package com.torrodor.device;

import app.bluetooth.BluetoothController;

class DockConnectStateCallback implements BluetoothController.ReadyListener {

    final ScanList activity;

    DockConnectStateCallback(ScanList activity) {
        this.activity = activity;
    }

    @Override
    public void onReady() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no dock adapter yet, everything is skipped, including the device-state
                // refresh.
                if (activity.dockAdapter != null) {
                    activity.dockAdapter.setShowProgress(false);
                    activity.dockAdapter.notifyDataSetChanged();
                    activity.refreshDeviceState();
                }
            }
        });
    }

}
