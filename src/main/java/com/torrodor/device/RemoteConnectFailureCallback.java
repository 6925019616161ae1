/*
 * Reacts to a remote profile state change by posting a ProfileDisconnectRunnable to the UI thread
 * with the scan list's remote adapter, which logs a disconnect and turns off that adapter's
 * spinner.
 */
package com.torrodor.device;

import app.ui.adapter.DeviceListAdapter;
import app.bluetooth.BluetoothController;

import com.torrodor.ui.R;

import java.util.List;

class RemoteConnectFailureCallback implements BluetoothController.StateListener {

    final ScanList activity;

    RemoteConnectFailureCallback(ScanList activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(int state) {
        List devices = this.activity.remoteDevices;
        this.activity.getString(R.string.Remote_connection_failure);
        // Read on the calling thread, so the posted task uses the remote adapter that exists at
        // callback time.
        DeviceListAdapter adapter = activity.remoteAdapter;
        this.activity.runOnUiThread(
                new ProfileDisconnectRunnable(this.activity, state, adapter));
    }

}
