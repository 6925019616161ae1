/*
 * Hands each detected-faces callback to main.faceView along with whether main is currently
 * tracking, and does nothing while faceView is still null.
 */
package com.torrodor.integration;

import android.hardware.Camera;

import com.torrodor.camera.CameraView;

class FaceDetectionListener
        implements CameraView.FaceListener {
    FaceDetectionListener(Main main) {
        super();
        this.main = main;
    }

    @Override
    public void onFacesDetected(android.hardware.Camera.Face faces[], Camera camera) {
        if (main.faceView != null)
            main.faceView.onFacesDetected(faces, main.isTracking());
    }

    final Main main;
}
