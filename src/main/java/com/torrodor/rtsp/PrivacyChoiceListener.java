package com.torrodor.rtsp;

import android.view.View;

import com.galnovio.wonderfie.WFApp;
import com.torrodor.live.LiveSession;

/**
 * The platform's answer to a privacy change of the ended live: on success the session keeps the new
 * privacy and the end screen shows it; either way the picker closes.
 */
class PrivacyChoiceListener implements LiveSession.StopListener {
	final RtspActivity activity;
	final int state;

	PrivacyChoiceListener(RtspActivity activity, int state) {
		this.activity = activity;
		this.state = state;
	}

	@Override
	public void onStopped() {
		WFApp.getInstance().dismissProgress();
		activity.liveAction.setPrivacy(state);
		activity.privacyContainer.setVisibility(View.GONE);
		activity.updatePrivacyView();
	}

	@Override
	public void onStopFailed(int code) {
		WFApp.getInstance().dismissProgress();
		activity.privacyContainer.setVisibility(View.GONE);
	}
}
