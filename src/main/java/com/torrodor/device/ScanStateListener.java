/*
 * Receives scan events for the scan list. Device updates go to ScanList.updateDeviceLists; a scan
 * start or stop flips the toggle label, shows or hides the progress bar and copies the state into
 * activity.busy, which ScanToggleClickListener reads to decide between stopping and starting.
 */
package com.torrodor.device;

import android.view.View;

import app.bluetooth.DeviceEntry;
import app.bluetooth.DockController;

import com.torrodor.ui.R;

import java.util.List;

class ScanStateListener implements DockController.ScanListener {

    final ScanList activity;

    ScanStateListener(ScanList activity) {
        this.activity = activity;
    }

    @Override
    public void onScanStarted() {
    }

    @Override
    public void onDevicesUpdated(List<DeviceEntry> dockDevices, List<DeviceEntry> remoteDevices) {
        ScanList.updateDeviceLists(activity, dockDevices, remoteDevices);
    }

    @Override
    public void onScanStateChanged(boolean isScanning) {
        activity.log("scanState:" + isScanning);
        // While scanning the button offers to stop; afterwards it offers to start again.
        if (isScanning) {
            activity.scanText.setText(activity.getString(R.string.deviceScanStop));
            activity.scanProgress.setVisibility(View.VISIBLE);
        } else {
            activity.scanText.setText(activity.getString(R.string.deviceScanStart));
            activity.scanProgress.setVisibility(View.GONE);
        }
        activity.busy = isScanning;
    }

}
