/*
 * Closes out a midpoint dialog: confirming resets and redraws whichever face views exist, and both
 * outcomes re-enable the activity's buttons.
 */
package com.torrodor.stick;

import app.camera.overlay.MidpointController;

class DialogCallback implements MidpointController.MidpointListener {
	final Main activity;

	DialogCallback(Main activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		if (activity.stickFaceView != null) {
			activity.stickFaceView.reset();
			// postInvalidate schedules the redraw and can be called from any thread.
			activity.stickFaceView.postInvalidate();
		}
		if (activity.stickFaceSurface != null) {
			activity.stickFaceSurface.reset();
			activity.stickFaceSurface.postInvalidate();
		}
		activity.enableButtons();
	}

	@Override
	public void onCancel() {
		activity.enableButtons();
	}
}
