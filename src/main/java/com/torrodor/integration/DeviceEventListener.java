/*
 * Reacts to the device list panel. Hiding the panel stops device handling, refresh starts a new
 * Bluetooth scan, and tapping a remote or dock entry starts a connection. Each kind of tap is
 * throttled by its own timestamp against frameIntervalMillis. Before calling cameraManager, the
 * scan and device panel are stopped. The deviceController gets the selected address at once and is
 * refreshed again when the connect result arrives.
 */
package com.torrodor.integration;

import app.bluetooth.DeviceEntry;
import app.bluetooth.DockController;

import com.torrodor.device.DeviceListPanel;
import com.torrodor.lib.PrefUtils;

class DeviceEventListener implements DeviceListPanel.Listener {
    final Main activity;

    DeviceEventListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onHide() {
        activity.stopDevices();
    }

    @Override
    public void onRemoteDeviceClick(DeviceEntry entry) {
        // A tap counts only if more than frameIntervalMillis have passed since the last counted
        // remote tap; e.g. with 1000 ms, a tap 500 ms later is dropped. The timestamp is updated
        // before the connection checks, so a tap those checks reject still restarts the window.
        if (System.currentTimeMillis() - activity.lastFaceScanTime > activity.frameIntervalMillis) {
            activity.lastFaceScanTime = System.currentTimeMillis();
            // Connects only if Bluetooth init succeeds and either no remote is connected or the
            // tapped address is not the saved selection. Tapping the already selected, connected
            // remote does nothing.
            if (activity.cameraManager.initBluetooth() && (!activity.cameraManager.isRemoteConnected() || !PrefUtils.isSelectedRemoteAddress(activity, entry.getAddress()))) {
                activity.stopBluetoothScan();
                activity.stopDevices();
                activity.cameraManager.connectRemote(entry, new DockController.ConnectResultListener() {
                    @Override
                    public void onResult(boolean connected) {
                        // The result callback null-checks deviceController and ignores the
                        // connected flag, so the list is refreshed whether or not the connection
                        // succeeded.
                        if (DeviceEventListener.this.activity.deviceController != null) {
                            DeviceEventListener.this.activity.deviceController.notifyDataChanged();
                        }
                    }
                });
                // The address is recorded before the result is known, so the list shows the new
                // selection even if the connection then fails.
                activity.deviceController.setRemoteAddress(entry.getAddress());
                activity.deviceController.notifyDataChanged();
            }
        }
    }

    @Override
    public void onRefresh() {
        activity.scanBluetoothDevices(true);
    }

    @Override
    public void onDockDeviceClick(DeviceEntry entry) {
        // Dock taps follow the same flow, with their own lastLeScanTime window and the dock
        // connection and selection checks.
        if (System.currentTimeMillis() - activity.lastLeScanTime > activity.frameIntervalMillis) {
            activity.lastLeScanTime = System.currentTimeMillis();
            if (activity.cameraManager.initBluetooth() && (!activity.cameraManager.isDockConnected() || !PrefUtils.isSelectedDockAddress(activity, entry.getAddress()))) {
                activity.stopBluetoothScan();
                activity.stopDevices();
                activity.cameraManager.connectDock(entry, new DockController.ConnectResultListener() {
                    @Override
                    public void onResult(boolean connected) {
                        if (DeviceEventListener.this.activity.deviceController != null) {
                            DeviceEventListener.this.activity.deviceController.notifyDataChanged();
                        }
                    }
                });
                activity.deviceController.setDockAddress(entry.getAddress());
                activity.deviceController.notifyDataChanged();
            }
        }
    }
}
