package com.torrodor.rtsp;

import android.content.Intent;
import android.view.View;

import com.galnovio.wonderfie.member.live.MyLiveActivity;
import com.torrodor.gui.CommonDialog;

/**
 * The live end dialog's rows: the live records, another live on the same platform (source type 0
 * Facebook, 1 YouTube), or leaving the screen; the dialog closes after each.
 */
class LiveEndItemListener implements CommonDialog.DialogItemListener {
	final RtspActivity activity;

	LiveEndItemListener(RtspActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(View view, String tag) {
		if ("records".equals(tag)) {
			activity.startActivity(new Intent(activity, MyLiveActivity.class));
		} else if ("start".equals(tag)) {
			if (activity.liveAction.getSourceType() == 0) {
				RtspActivity.startLiveByPlatform(activity, "facebook");
			} else if (activity.liveAction.getSourceType() == 1) {
				RtspActivity.startLiveByPlatform(activity, "youtube");
			}
		} else if ("home".equals(tag)) {
			activity.onBackPressed();
		}
		activity.endDialog.hide();
	}
}
