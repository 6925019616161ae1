/*
 * Dispatches clicks on the capture, thumbnail, photo and video controls to static actions on Main.
 * The activity's recorder flag and its captureMode field decide which action the capture button
 * runs.
 */
package com.torrodor.shutter;

import android.view.View;

import com.torrodor.hohemstudiox.R;

class CameraControlClickListener implements View.OnClickListener {
	final Main activity;

	CameraControlClickListener(Main activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_camera_capture) {
			// A running recorder takes priority over the mode: while recording, the capture button
			// calls resetRecordingUi instead of starting another capture.
			if (activity.cameraView.recorderRunning) {
				activity.resetRecordingUi();
			} else if (activity.captureMode == 1) {
				Main.takePhoto(activity);
			} else {
				Main.startRecording(activity);
			}
		} else if (id == R.id.iv_photo_thumb) {
			Main.openGallery(activity);
		} else if (id == R.id.iv_photo) {
			// Toggling happens only when the mode differs, so tapping the control for the mode
			// already active (photo 1, video 2) does nothing.
			if (activity.captureMode != 1) {
				Main.toggleCaptureMode(activity);
			}
		} else if (id == R.id.iv_video) {
			if (activity.captureMode != 2) {
				Main.toggleCaptureMode(activity);
			}
		}
	}
}
