/*
 * Turns capture controller events into alert bar and hint UI for face tracking. A started command
 * opens the alert bar if it is GONE, selects the tracking button and the matching item, and shows
 * a hint for modes 501 to 504, prefixed with Resume when src is not -1. A finished command 700
 * leaves manual mode while recording; any other finished command deselects its item. A pushed move
 * shows the manual-mode hint.
 */
package com.torrodor.stick;

import android.view.View;

import com.torrodor.camera.CaptureController;
import com.torrodor.ui.R;

class ModeCallback implements CaptureController.ControlListener {
	final Main activity;

	ModeCallback(Main activity) {
		this.activity = activity;
	}

	@Override
	public void onCommandFinished(int command) {
		switch (command) {
			// Command 700 acts only while the recorder runs and makes no alert bar or selection
			// change.
			case 700:
				if (activity.cameraView.recorderRunning) {
					Main.exitManualMode(activity);
				}
				break;
			default:
				// For any other command, the bar is shown on a timer and that item is deselected.
				// The tracking button is cleared only if the bar is then null or not VISIBLE.
				activity.showAlertBarTimed();
				Main.setAlertItemSelected(activity, command, false);
				if (activity.alertBar == null || activity.alertBar.getVisibility() != View.VISIBLE) {
					activity.faceTrackingButton.setSelected(false);
				}
		}
	}

	@Override
	public void onMoveCommandPushed() {
		activity.showFaceHint(
				activity.getString(R.string.Manual_Mode),
				activity.getString(R.string.Exit_manual_mode_by_taking_picture),
				R.drawable.allproj_menu_03_hover_selfie);
	}

	@Override
	public void onCommandStarted(int mode, int src) {
		// Only a GONE bar is reopened and tagged; a visible or INVISIBLE bar keeps its tag.
		// alertBar is dereferenced without a null check here, so it must exist before any command
		// starts.
		if (activity.alertBar.getVisibility() == View.GONE) {
			activity.showAlertBar();
			Main.highlightButton(activity, activity.faceTrackingButton);
			activity.alertBar.setTag("FaceTracking");
		}
		// The button and the mode item are selected on every start, even when the bar was already
		// open.
		activity.faceTrackingButton.setSelected(true);
		Main.setAlertItemSelected(activity, mode, true);

		// A src of -1 gives the plain title. Any other source prefixes it; for example, mode 502
		// with src 3 shows the Resume string in parentheses followed by Couple_Mode.
		if (src == -1) {
			// Modes outside 501 to 504 show no hint but keep the selection made above.
			switch (mode) {
				case 501: // single
					activity.showFaceHint(
							activity.getString(R.string.Single_Mode),
							activity.getString(R.string.Auto_tracking_single_face),
							R.drawable.gw_face_tracking_single);
					break;
				case 502: // couple
					activity.showFaceHint(
							activity.getString(R.string.Couple_Mode),
							activity.getString(R.string.Auto_tracking_couple_face),
							R.drawable.gw_face_tracking_double);
					break;
				case 503: // auto / multi
					activity.showFaceHint(
							activity.getString(R.string.Auto_Mode),
							activity.getString(R.string.Auto_tracking_multiple_face),
							R.drawable.gw_face_tracking_multi);
					break;
				case 504: // tracking only
					activity.showFaceHint(
							activity.getString(R.string.Tracking_Mode),
							activity.getString(R.string.Tracking_single_face_only),
							R.drawable.gw_face_tracking_no_take);
					break;
			}
		} else {
			switch (mode) {
				case 501: {
					// Builds the title as the Resume string in parentheses followed directly by
					// the mode name, with no space between them.
					StringBuilder sb = new StringBuilder();
					sb.append("(").append(activity.getString(R.string.Resume)).append(")")
							.append(activity.getString(R.string.Single_Mode));
					activity.showFaceHint(
							sb.toString(),
							activity.getString(R.string.Auto_tracking_single_face),
							R.drawable.gw_face_tracking_single);
					break;
				}
				case 502: {
					StringBuilder sb = new StringBuilder();
					sb.append("(").append(activity.getString(R.string.Resume)).append(")")
							.append(activity.getString(R.string.Couple_Mode));
					activity.showFaceHint(
							sb.toString(),
							activity.getString(R.string.Auto_tracking_couple_face),
							R.drawable.gw_face_tracking_double);
					break;
				}
				case 503: {
					StringBuilder sb = new StringBuilder();
					sb.append("(").append(activity.getString(R.string.Resume)).append(")")
							.append(activity.getString(R.string.Auto_Mode));
					activity.showFaceHint(
							sb.toString(),
							activity.getString(R.string.Auto_tracking_multiple_face),
							R.drawable.gw_face_tracking_multi);
					break;
				}
				case 504: {
					StringBuilder sb = new StringBuilder();
					sb.append("(").append(activity.getString(R.string.Resume)).append(")")
							.append(activity.getString(R.string.Tracking_Mode));
					activity.showFaceHint(
							sb.toString(),
							activity.getString(R.string.Tracking_single_face_only),
							R.drawable.gw_face_tracking_no_take);
					break;
				}
			}
		}
	}
}
