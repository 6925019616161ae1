/*
 * Passes faces detected by the camera to the Main screen's face overlay view, along with whether
 * recording is active; detections are dropped while that view is null.
 */
package com.torrodor.stick;

import android.hardware.Camera;

import com.torrodor.camera.CameraView;

class MainFaceDetectionListener implements CameraView.FaceListener {
    final Main main;

    MainFaceDetectionListener(Main main) {
        this.main = main;
    }

    @Override // com.torrodor.camera.CameraView.FaceListener
    public void onFacesDetected(Camera.Face[] faces, Camera aCamera) {
        if (main.stickFaceView != null) {
            main.stickFaceView.setFaces(faces, main.isRecordingActive());
        }
    }
}
