package com.torrodor.rtsp;

import android.view.View;

/**
 * Start in the video area's prepare state (1): starts what Stop ends (the dock told, the recorder
 * streaming the frames again) and shows the running state (3) with stop.
 */
class VideoStartListener implements View.OnClickListener {
	final RtspActivity activity;

	VideoStartListener(RtspActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.setUiState(3);
		activity.deviceClient.sendDockCommandM();
		new RtspStartTask(activity).run();
	}
}
