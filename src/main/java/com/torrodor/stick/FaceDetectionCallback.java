/*
 * Picks the face-tracking view when detection changes. With face mode choice on and stick tracking
 * enabled, it switches to the surface view. Otherwise a lost face either auto-switches or opens
 * the rotate dialog, depending on config, and a detected face shows a hidden stick face view.
 */
package com.torrodor.stick;

import android.view.View;

import app.analytics.AppConfig;

import com.torrodor.camera.CameraView;

class FaceDetectionCallback implements CameraView.FaceStateListener {
	final Main activity;

	FaceDetectionCallback(Main activity) {
		this.activity = activity;
	}

	@Override
	public void onFaceDetectionChanged(boolean faceDetected) {
		if (AppConfig.getInstance().isFaceModeChoice()
				&& CameraView.isStickFaceTrackingEnabled(activity)) {
			activity.switchToSurfaceFace();
			return;
		}
		if (!faceDetected) {
			if (AppConfig.getInstance().isStartSWFaceTrackingAuto()) {
				activity.switchToSurfaceFace();
			} else {
				Main.showRotateDialog(activity);
			}
		} else if (activity.stickFaceView.getVisibility() == View.GONE) {
			Main.switchToStickFaceView(activity);
		}
	}
}
