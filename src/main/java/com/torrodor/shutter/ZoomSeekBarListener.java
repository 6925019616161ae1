/*
 * Applies seek bar progress as the camera zoom index. Each change shows the zoom bar; when the
 * value differs from the cached index, it updates the cache and writes the zoom into the camera
 * parameters. Touch start and stop are ignored.
 */
package com.torrodor.shutter;

import android.hardware.Camera;
import android.widget.SeekBar;

class ZoomSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Main activity;

	ZoomSeekBarListener(Main activity) {
		this.activity = activity;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int zoom, boolean fromUser) {
		if (activity.cameraView.zoomSupported) {
			Main.showZoomBar(activity);
			// This comparison skips the getParameters/setParameters round trip when progress lands
			// on the zoom that is already applied.
			if (zoom != activity.cameraView.getZoomIndex()) {
				activity.cameraView.setZoomIndex(zoom);
				Camera.Parameters params = activity.cameraView.camera.getParameters();
				params.setZoom(zoom);
				activity.cameraView.camera.setParameters(params);
			}
		}
	}
}
