/*
 * Clears the pending task and turns on both software face-tracking preferences before switching
 * the activity to the surface face view.
 */
package com.torrodor.stick;

import com.torrodor.camera.CameraView;

class StartCaptureRunnable implements Runnable {
	final Main activity;

	StartCaptureRunnable(Main activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Main.clearPendingTask(activity, null);
		CameraView.setSwFaceTrackingPref(activity, true);
		CameraView.setSwStickFaceTrackingPref(activity, true);
		activity.switchToSurfaceFace();
	}
}
