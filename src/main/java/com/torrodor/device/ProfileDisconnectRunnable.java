/*
 * UI-thread task queued by both connect-failure callbacks: logs when the state is
 * STATE_DISCONNECTED, then for any state turns off the given adapter's spinner and redraws it.
 */
package com.torrodor.device;

import android.bluetooth.BluetoothProfile;

import app.ui.adapter.DeviceListAdapter;

class ProfileDisconnectRunnable implements Runnable {

    final ScanList activity;
    final int state;
    final DeviceListAdapter adapter;

    ProfileDisconnectRunnable(ScanList activity, int state, DeviceListAdapter adapter) {
        this.activity = activity;
        this.state = state;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            activity.log("BluetoothProfile STATE_DISCONNECTED");
        }
        // A null adapter, meaning that list wasn't created yet, skips the redraw.
        if (adapter != null) {
            adapter.setShowProgress(false);
            adapter.notifyDataSetChanged();
        }
    }

}
