/*
 * Passes zoom changes on to the face overlays. It ignores the zoom argument and reads
 * cameraView.getZoomIndex instead, applying that to faceView and faceSurfaceView when each exists.
 */
package com.torrodor.integration;

import com.torrodor.camera.CameraView;

class ZoomChangeListener implements CameraView.ZoomListener {
    final Main activity;

    ZoomChangeListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onZoomChanged(int zoom) {
        if (activity.faceView != null) {
            activity.faceView.setZoom(activity.cameraView.getZoomIndex());
        }
        if (activity.faceSurfaceView != null) {
            activity.faceSurfaceView.applyZoom(activity.cameraView.getZoomIndex());
        }
    }
}
