package com.torrodor.rtsp;

import android.view.View;

/** Cancel in the video area's prepare state (1): back to the side panels (state 0). */
class VideoCancelListener implements View.OnClickListener {
	final RtspActivity activity;

	VideoCancelListener(RtspActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.setUiState(0);
	}
}
