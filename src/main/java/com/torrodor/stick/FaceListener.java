/*
 * Forwards each batch of detected faces, with the current recording flag, to the stick face view;
 * nothing happens when that view is null.
 */
package com.torrodor.stick;

import android.hardware.Camera;

import com.torrodor.camera.CameraView;

class FaceListener implements CameraView.FaceListener {
	final Main activity;

	FaceListener(Main activity) {
		this.activity = activity;
	}

	@Override
	public void onFacesDetected(Camera.Face[] faces, Camera cam) {
		if (activity.stickFaceView != null) {
			activity.stickFaceView.setFaces(faces, activity.isRecordingActive());
		}
	}
}
