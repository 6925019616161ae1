/*
 * Reacts to a dock profile state change by posting a ProfileDisconnectRunnable to the UI thread
 * with the scan list's dock adapter, which logs a disconnect and turns off that adapter's spinner.
 */
package com.torrodor.device;

import app.ui.adapter.DeviceListAdapter;
import app.bluetooth.BluetoothController;

import com.torrodor.ui.R;

import java.util.List;

class DockConnectFailureCallback implements BluetoothController.StateListener {

    final ScanList activity;

    DockConnectFailureCallback(ScanList activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(int state) {
        List devices = this.activity.dockDevices;
        this.activity.getString(R.string.Dock_connection_failure);
        // The adapter is read here on the calling thread, so the posted task uses whichever
        // adapter exists at callback time.
        DeviceListAdapter adapter = activity.dockAdapter;
        this.activity.runOnUiThread(
                new ProfileDisconnectRunnable(this.activity, state, adapter));
    }

}
