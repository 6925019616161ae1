/*
 * Maps clicks on the stick screen's toolbar icons to Main's static actions: timer, camera switch,
 * flash cycle, stick device, volume and rotate settings. It also shows or hides the float
 * container.
 */
package com.torrodor.stick;

import android.view.View;

import app.analytics.GaEvents;

import com.torrodor.hohemstudiox.R;

class ControlClickListener implements View.OnClickListener {
	final Main activity;

	ControlClickListener(Main activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_timer) {
			Main.postOnUiThread(activity);
		} else if (id == R.id.iv_switch_camera) {
			Main.resetCameraView(activity);
			// Facing is read after resetCameraView, so the analytics event records the value after
			// the switch, with facing 1 reported as true.
			GaEvents.trackSwitchCamera(activity.currentStick,
					activity.cameraView.getCameraFacing() == 1);
		} else if (id == R.id.iv_flashLight) {
			Main.cycleFlashMode(activity);
		} else if (id == R.id.iv_bt) {
			Main.openStickDevice(activity);
		} else if (id == R.id.iv_volume) {
			Main.toggleVolumeSound(activity);
		} else if (id == R.id.iv_setting) {
			Main.openRotateSetting(activity);
		} else if (id == R.id.gw_iv_float) {
			// The float icon toggles floatContainer between VISIBLE and GONE. Any other state,
			// such as INVISIBLE, becomes VISIBLE, and a null container ignores the click.
			if (activity.floatContainer != null) {
				if (activity.floatContainer.getVisibility() == View.VISIBLE) {
					activity.floatContainer.setVisibility(View.GONE);
				} else {
					activity.floatContainer.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
