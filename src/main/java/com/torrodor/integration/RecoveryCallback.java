/*
 * Midpoint listener for Main. Confirming clears the face overlays, resets and redraws the face
 * surface, and stops object tracking, each only if that view exists. Both confirm and cancel
 * re-enable all buttons.
 */
package com.torrodor.integration;

import app.camera.overlay.MidpointController;

class RecoveryCallback implements MidpointController.MidpointListener {
    final Main activity;

    RecoveryCallback(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        if (activity.faceView != null) {
            activity.faceView.clearFaces();
        }
        if (activity.faceSurfaceView != null) {
            activity.faceSurfaceView.reset();
            // postInvalidate queues a redraw and may be called from a non-UI thread.
            activity.faceSurfaceView.postInvalidate();
        }
        if (activity.objectTrackView != null) {
            activity.objectTrackView.stopTracking();
        }
        activity.enableAllButtons();
    }

    @Override
    public void onCancel() {
        activity.enableAllButtons();
    }
}
