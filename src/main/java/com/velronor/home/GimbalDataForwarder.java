/*
 * Sends the bytes that the gimbal library hands to BluetoothBridge out over the dock's Bluetooth
 * link, but only while the settings screen is in gimbal mode; otherwise the bytes are dropped.
 */
package com.velronor.home;

import galnotra.velronor.com.gimbal_lib.bluetooth.BluetoothBridge;

class GimbalDataForwarder implements BluetoothBridge.SendListener {
    final SettingActivity activity;

    GimbalDataForwarder(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataSent(byte[] data) {
        if (activity.gimbalConnecting) {
            activity.camera.writeCommand(data);
        }
    }
}
