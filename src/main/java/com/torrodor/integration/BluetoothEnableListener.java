/*
 * Turns the positive button of a Bluetooth prompt into switching the adapter on, then uses the
 * activity's uiHandler to show a start toast and, later, rescan for devices.
 */
package com.torrodor.integration;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.torrodor.ui.R;

class BluetoothEnableListener implements DialogInterface.OnClickListener {
    final Main activity;

    BluetoothEnableListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button leaves the adapter untouched.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
            // BluetoothAdapter.enable() only starts the switch-on, so nothing here waits for it.
            // The toast is posted at 1.5 s and the rescan at 3.5 s, which puts the scan 2 s after
            // the toast.
            activity.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, activity.getString(R.string.bluetoothStart), Toast.LENGTH_LONG).show();
                }
            }, 1500L);
            activity.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.scanBluetoothDevices(true);
                }
            }, 3500L);
        }
    }
}
