/*
 * When the remote connection reports ready, switches to the UI thread to stop the remote list's
 * spinner and redraw it.
 */
package com.torrodor.device;

import app.bluetooth.BluetoothController;

class RemoteConnectStateCallback implements BluetoothController.ReadyListener {

    final ScanList activity;

    RemoteConnectStateCallback(ScanList activity) {
        this.activity = activity;
    }

    @Override
    public void onReady() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the dock version, this does not refresh the scan list's device state.
                if (activity.remoteAdapter != null) {
                    activity.remoteAdapter.setShowProgress(false);
                    activity.remoteAdapter.notifyDataSetChanged();
                }
            }
        });
    }

}
