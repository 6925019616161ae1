/*
 * Passes camera face detections to Main's face surface view: a preview size change sets its scale,
 * and each detection batch is drawn with mirroring when the camera facing is 1, along with Main's
 * tracking state.
 */
package com.torrodor.integration;

import android.graphics.Rect;
import android.hardware.Camera;

import com.torrodor.camera.CameraView;
import com.torrodor.camera.face.FaceBounds;

class MainDetectionListener implements CameraView.DetectionListener {
    final Main main;

    MainDetectionListener(Main main) {
        this.main = main;
    }

    @Override
    public void onPreviewSizeChanged(int width, int height) {
        if (main.faceSurfaceView != null) {
            main.faceSurfaceView.setPreviewScale(width, height);
        }
    }

    @Override
    public void onFacesDetected(FaceBounds[] faces, Camera camera) {
        boolean mirrored = 1 == main.cameraView.getCameraFacing();
        // A zero-length faces array yields an empty bounds array that is still drawn.
        Rect[] bounds = new Rect[faces.length];
        for (int i = 0; i < faces.length; ++i) {
            bounds[i] = faces[i].bounds;
        }

        if (main.faceSurfaceView != null) {
            main.faceSurfaceView.drawDetections(bounds, mirrored, main.isTracking());
        }
    }
}
