/*
 * Feeds face detection results to the Main screen's face overlay surface. Preview size changes set
 * its scale, and each detection is reduced to plain rectangles that are passed on with the camera
 * facing and the recording state. Both callbacks do nothing while the surface is null.
 */
package com.torrodor.stick;

import android.graphics.Rect;
import android.hardware.Camera;

import com.torrodor.camera.CameraView;
import com.torrodor.camera.face.FaceBounds;

class MainFocusListener implements CameraView.DetectionListener {
    final Main main;

    MainFocusListener(Main main) {
        this.main = main;
    }

    @Override // com.torrodor.camera.CameraView.DetectionListener
    public void onPreviewSizeChanged(int width, int height) {
        if (main.stickFaceSurface != null) {
            main.stickFaceSurface.setPreviewScale(width, height);
        }
    }

    @Override // com.torrodor.camera.CameraView.DetectionListener
    public void onFacesDetected(FaceBounds[] faces, Camera aCamera) {
        boolean frontFacing = true;
        // Facing value 1 counts as front-facing; any other value yields false.
        if (1 != main.cameraView.getCameraFacing()) {
            frontFacing = false;
        }
        // Only the bounds are copied, so an empty face array becomes an empty rectangle array that
        // is still passed on.
        Rect[] bounds = new Rect[faces.length];
        for (int i = 0; i < faces.length; i++) {
            bounds[i] = faces[i].bounds;
        }
        if (main.stickFaceSurface != null) {
            main.stickFaceSurface.onFaces(bounds, frontFacing, main.isRecordingActive());
        }
    }
}
