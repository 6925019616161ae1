package com.torrodor.rtsp;

import android.view.View;

/**
 * Stop in the video area's running state (3): ends the stream as its 408 error does (the recorder
 * released, the dock told, back to the prepare state 1); a tap in the first 2 s is ignored.
 */
class VideoStopListener implements View.OnClickListener {
	final RtspActivity activity;

	VideoStopListener(RtspActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		RtspActivity.retryStreamError(activity, 408);
	}
}
