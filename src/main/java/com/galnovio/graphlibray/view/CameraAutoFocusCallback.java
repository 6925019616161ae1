/*
 * Records the outcome of a camera auto-focus pass on the owning CameraView: the time it finished
 * in focusTime, and focusState 1 for success or 2 for failure.
 */
package com.galnovio.graphlibray.view;

import android.hardware.Camera;

class CameraAutoFocusCallback implements Camera.AutoFocusCallback {
    final CameraView cameraView;

    CameraAutoFocusCallback(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    @Override
    public void onAutoFocus(boolean focus, Camera camera) {
        cameraView.focusTime = System.currentTimeMillis();
        if (focus) {
            cameraView.focusState = 1;
        } else {
            cameraView.focusState = 2;
        }
    }
}
