/*
 * Shows Main's face tracking error when the face is lost, but only while a device is connected,
 * and dismisses it whenever a face is found.
 */
package com.torrodor.integration;

import com.torrodor.camera.FaceView;

class FaceViewListener implements FaceView.FaceListener {
    final Main main;

    FaceViewListener(Main main) {
        this.main = main;
    }

    @Override
    public void onFaceLost() {
        if (!main.isDeviceConnected()) {
            return;
        }
        Main.showFaceTrackingError(main);
    }

    @Override
    public void onFaceFound() {
        Main.dismissFaceTrackingError(main);
    }
}
