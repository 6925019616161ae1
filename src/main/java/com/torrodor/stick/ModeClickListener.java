/*
 * Handles taps on the four face-tracking mode icons. It clears alert selections at once, then,
 * through the activity's stick-rotation wrapper, calls the face tracker method for that icon and
 * logs a matching analytics event.
 */
package com.torrodor.stick;

import android.view.View;

import app.analytics.GaEvents;

import com.torrodor.hohemstudiox.R;

class ModeClickListener implements View.OnClickListener {
	final Main activity;

	ModeClickListener(Main activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Main.clearAlertSelections(activity);
		// The id is captured as final so the deferred Runnable can read it.
		final int id = v.getId();
		activity.runWithStickRotation(new Runnable() {
			@Override
			public void run() {
				// The tracker is checked when the Runnable runs, not at click time; if it is null
				// then, the tap only clears selections.
				if (activity.faceTracker == null) {
					return;
				}
					if (id == R.id.iv_single) {
						activity.faceTracker.stopSingleShot();
						GaEvents.trackFaceTrackingSingle(activity.currentStick);
					} else if (id == R.id.iv_double) {
						activity.faceTracker.stopBurst();
						GaEvents.trackFaceTrackingDouble(activity.currentStick);
					} else if (id == R.id.iv_multi) {
						activity.faceTracker.stopTimelapse();
						GaEvents.trackFaceTrackingMulti(activity.currentStick);
					} else if (id == R.id.iv_movenotake) {
						activity.faceTracker.stopFaceMode();
						GaEvents.trackFaceTrackingMove(activity.currentStick);
					}
			}
		});
	}
}
