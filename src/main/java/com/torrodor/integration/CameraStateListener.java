/*
 * Chooses between camera mode and face mode when face detection changes. If face-mode choice is
 * configured and tracking is enabled, it always switches to camera mode. Otherwise, losing the
 * face either switches automatically or shows a dialog, depending on config. Gaining a face
 * switches to face mode only while faceView is GONE.
 */
package com.torrodor.integration;

import android.view.View;

import app.analytics.AppConfig;

import com.torrodor.camera.CameraView;

class CameraStateListener implements CameraView.FaceStateListener {
    final Main activity;

    CameraStateListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onFaceDetectionChanged(boolean hasFace) {
        if (AppConfig.getInstance().isFaceModeChoice() && CameraView.isFaceTrackingEnabled(activity)) {
            Main.switchToCameraMode(activity);
        } else if (!hasFace) {
            if (AppConfig.getInstance().isStartSWFaceTrackingAuto()) {
                Main.switchToCameraMode(activity);
            } else {
                Main.showFrDialog(activity);
            }
        } else if (activity.faceView.getVisibility() == View.GONE) {
            Main.switchToFaceMode(activity);
        }
    }
}
