/*
 * Mirrors a capture controller's countdown on the activity's remoteCaptureText. Start shows
 * timerSeconds, each update restyles the text and shows the remaining count, and cancel sets a
 * fixed status text, fades a view and clears and hides the text.
 */
package com.torrodor.stick;

import android.view.View;

import com.torrodor.camera.CaptureController;

class CaptureCallback implements CaptureController.ActionCallback {
	final Main activity;

	CaptureCallback(Main activity) {
		this.activity = activity;
	}

	@Override
	public void onCountdownStarted() {
		activity.remoteCaptureText.setText(String.valueOf(activity.timerSeconds));
		activity.remoteCaptureText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCountdownUpdate(final int remaining) {
		// Only updates are posted to the UI thread; start and cancel touch the views directly on
		// the caller's thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Main.applyTextStyle(activity, activity.remoteCaptureText, remaining);
				// At zero the style is still applied, but the last number shown stays in place.
				if (remaining > 0) {
					activity.remoteCaptureText.setText(String.valueOf(remaining));
				}
			}
		});
	}

	@Override
	public void onCountdownCancelled() {
		activity.showStatus("拍照");
		Main.fadeOutView(activity);
		activity.remoteCaptureText.setText("");
		activity.remoteCaptureText.setVisibility(View.GONE);
	}
}
