/*
 * Routes each tap on the live overlay by view id, either to RtspActivity's static helpers or to
 * the shared liveAction session. Asynchronous results come back through listener objects installed
 * on that session. Each result path dismisses the WFApp progress spinner that the tap opened
 * before it changes the UI state or shows a message.
 */
package com.torrodor.rtsp;

import android.view.View;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.cache.LiveDb;
import com.torrodor.hohemstudiox.R;
import com.torrodor.live.LiveSession;

/**
 * The live overlay's buttons: start and stop the live, the dock button, and on the end screen
 * publish (then the end dialog), delete (then the end dialog) and the privacy picker.
 */
class BroadcastClickListener implements View.OnClickListener {
	final RtspActivity activity;

	BroadcastClickListener(RtspActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ivVideoStart) {
			RtspActivity.startLiveUi(activity);
		} else if (id == R.id.ivVideoStop) {
			// Connect results after the stop change nothing here; the session completes the live.
			activity.liveAction.setConnectListener(new LiveSession.ConnectListener() {
				@Override
				public void onConnected() {
				}

				@Override
				public void onConnectFailed(int code) {
				}
			});
			activity.stopLive();
		} else if (id == R.id.btnPublish) {
			// The spinner stays up until one of the two callbacks below dismisses it.
			WFApp.getInstance().showProgressWithFlag(activity, "", "", false, true);
			activity.liveAction.publish(new LiveDb.AddLiveCallback() {
				@Override
				public void onSuccess() {
					WFApp.getInstance().dismissProgress();
					// State 0 puts the screen back to its side panels before the end dialog opens.
					// Publish passes 1 to showLiveEndDialog, while the delete path passes 0.
					activity.setUiState(0);
					RtspActivity.showLiveEndDialog(activity, 1);
				}

				@Override
				public void onFailure() {
					WFApp.getInstance().dismissProgress();
					RtspActivity.showTimedMessage(activity, null, activity.getString(R.string.wf_live_publish_failed), -1);
				}
			});
		} else if (id == R.id.btnDelete) {
			WFApp.getInstance().showProgressWithFlag(activity, "", "", false, true);
			// The delete outcome arrives through the session's StartListener: onStarted counts as
			// success and onStartFailed as failure.
			activity.liveAction.setStartListener(new LiveSession.StartListener() {
				@Override
				public void onStarted() {
					WFApp.getInstance().dismissProgress();
					activity.setUiState(0);
					RtspActivity.showLiveEndDialog(activity, 0);
				}

				@Override
				public void onStartFailed(int code) {
					WFApp.getInstance().dismissProgress();
					RtspActivity.showTimedMessage(activity, null, activity.getString(R.string.wf_live_delete_failed), -1);
				}
			});
		} else if (id == R.id.ivLiveConnectBle) {
			RtspActivity.openDockSetup(activity);
		} else if (id == R.id.btnPrivacy) {
			// The privacy picker opens only while the session reports isLive; otherwise the tap
			// does nothing.
			if (activity.liveAction.isLive()) {
				RtspActivity.setupPrivacyGroup(activity);
				activity.privacyContainer.setVisibility(View.VISIBLE);
			}
		}
	}
}
