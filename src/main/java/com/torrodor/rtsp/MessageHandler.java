/*
 * Each message re-checks that the live runs, so stopping the live ends both loops at their next
 * tick. 102 takes the oldest LiveItem from commentList under its lock and floats its name in
 * moodPanel. 101 re-arms itself only from the session's user-list callbacks, so it stops once the
 * session no longer calls them.
 */
package com.torrodor.rtsp;

import android.os.Handler;
import android.os.Message;

import com.torrodor.live.FbComment;
import com.torrodor.live.LiveItem;
import com.torrodor.live.LiveSession;

import java.util.List;

/**
 * The running live's two loops: 101 refreshes the viewers' comments, 102 floats the next queued
 * reaction; each re-posts itself every 20 s while the live runs.
 */
class MessageHandler extends Handler {
	final RtspActivity activity;

	MessageHandler(RtspActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (!activity.liveRunning || activity.liveAction == null) {
			return;
		}
		if (msg.what == 102) {
			synchronized (activity.commentList) {
				if (activity.commentList.size() != 0) {
					LiveItem item = activity.commentList.remove(0);
					if (item.getName() != null) {
						activity.moodPanel.addFloatingImage(item.getName());
					}
				}
			}
			// Re-posts even when the queue was empty, so the loop keeps polling at 20 s.
			activity.messageHandler.sendEmptyMessageDelayed(102, 20000L);
		} else if (msg.what == 101) {
			if (activity.commentAdapter != null) {
				activity.liveAction.setUserListListener(new LiveSession.UserListListener() {
					@Override
					public void onUsersChanged(List<FbComment> users) {
						activity.commentAdapter.setComments(users);
						activity.messageHandler.sendEmptyMessageDelayed(101, 20000L);
					}

					@Override
					public void onCountChanged(int count) {
						activity.messageHandler.sendEmptyMessageDelayed(101, 20000L);
					}
				});
			}
			// The same commentList that 102 drains is handed to the session as its viewers, but
			// only once the session is ready.
			if (activity.liveAction.isReady()) {
				activity.liveAction.setViewers(activity.commentList);
			}
		}
	}
}
