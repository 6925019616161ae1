/*
 * On any Bluetooth state change, ends stitching with finishStitch(true) and closes the activity
 * when the dock is no longer connected or captureState is 1; otherwise it does nothing.
 */
package com.torrodor.gui;

import app.bluetooth.BluetoothController;

class PanoramaFinishListener implements BluetoothController.StateListener {
    final PanoramaActivity activity;

    PanoramaFinishListener(PanoramaActivity panoramaActivity) {
        activity = panoramaActivity;
    }

    @Override
    public void onStateChanged(int state) {
        if (!activity.device.isDockConnected() || activity.captureState == 1) {
            activity.finishStitch(true);
            activity.finish();
        }
    }
}
