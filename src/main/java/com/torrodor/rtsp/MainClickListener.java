package com.torrodor.rtsp;

import android.view.View;

import com.torrodor.hohemstudiox.R;

/**
 * The side panel's buttons: the dock button opens the device setup, the thumbnail and gallery open
 * the photo suite, the live button starts a YouTube live and the settings button, which shows the
 * Facebook live icon, a Facebook live.
 */
class MainClickListener implements View.OnClickListener {
	final RtspActivity activity;

	MainClickListener(RtspActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_connect_ble) {
			RtspActivity.openDockSetup(activity);
		} else if (id == R.id.iv_photo_thumb || id == R.id.viewPhotoGallery) {
			RtspActivity.openMainScreen(activity);
		} else if (id == R.id.ivBroadcastLive) {
			RtspActivity.startLiveByPlatform(activity, "youtube");
		} else if (id == R.id.iv_setting) {
			RtspActivity.startLiveByPlatform(activity, "facebook");
		}
	}
}
