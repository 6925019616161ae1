/*
 * Restarts the activity's Bluetooth scan after any Bluetooth state change, but only while no dock
 * is connected and the activity is resumed.
 */
package com.torrodor.gui;

import app.bluetooth.BluetoothController;

class CreateLiveStateListener implements BluetoothController.StateListener {
    final CreateLiveBaseActivity activity;

    CreateLiveStateListener(CreateLiveBaseActivity createLiveBaseActivity) {
        activity = createLiveBaseActivity;
    }

    @Override
    public void onStateChanged(int state) {
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                // Both flags are read when the posted task runs on the handler, not when the state
                // change arrived.
                if (!activity.dockManager.getDockConnection().connected && activity.resumed)
                    activity.startBluetoothScan();
            }
        });
    }
}
