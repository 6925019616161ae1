/*
 * Receives camera capture events. Picture bytes and JPEG preview bytes both go to
 * Main.processFrameAsync, differing only in the boolean flag. Camera readiness sets the flash
 * button by facing, and a saved video gets a thumbnail and an analytics event.
 */
package com.torrodor.stick;

import android.hardware.Camera;
import android.view.View;

import app.analytics.GaEvents;

import com.torrodor.camera.CameraView;

class PhotoCallback implements CameraView.CaptureListener {
	final Main activity;

	PhotoCallback(Main activity) {
		this.activity = activity;
	}

	@Override
	public void onPictureData(byte[] data) {
		Main.processFrameAsync(activity, data, true);
	}

	@Override
	public void onCameraReady(Camera cam) {
		// Facing 1 disables the flash button, dims it to 0.2 alpha and hides it through the
		// activity; any other facing restores it fully.
		if (activity.cameraView.getCameraFacing() == 1) {
			activity.flashButton.setEnabled(false);
			activity.flashButton.setAlpha(0.2f);
			activity.hideViewForLayout(activity.flashButton);
		} else {
			activity.flashButton.setEnabled(true);
			activity.flashButton.setAlpha(1f);
			activity.flashButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onJpegPreview(byte[] jpeg) {
		Main.processFrameAsync(activity, jpeg, false);
	}

	@Override
	public void onVideoSaved(String filePath, String cameraName) {
		Main.saveVideoThumbnail(activity, filePath, cameraName, activity.elapsedTime);
		// Duration is reported in whole seconds by integer division, so 5999 ms becomes 5.
		GaEvents.trackVideoSave(activity.currentStick, activity.pendingFlag, (int) (activity.elapsedTime / 1000));
	}
}
