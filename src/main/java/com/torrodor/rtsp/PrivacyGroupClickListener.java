package com.torrodor.rtsp;

import android.view.View;

/** A privacy row of the end screen's picker (public, friends, private). */
class PrivacyGroupClickListener implements View.OnClickListener {
	final RtspActivity activity;

	PrivacyGroupClickListener(RtspActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		RtspActivity.onPrivacyChosen(activity, view.getId());
	}
}
