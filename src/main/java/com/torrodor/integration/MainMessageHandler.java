/*
 * Handler on Main that runs two repeating live tasks by message code while the activity is live
 * and scanning. Once either condition is false, incoming messages are dropped and both loops end.
 */
package com.torrodor.integration;

import android.os.Handler;
import android.os.Message;

import com.torrodor.live.FbComment;
import com.torrodor.live.LiveItem;
import com.torrodor.live.LiveSession;

import java.util.List;

class MainMessageHandler extends Handler {
    final Main activity;

    MainMessageHandler(Main activity) {
        this.activity = activity;
    }

    // 101 refreshes the viewer list, 102 shows the next queued item; both re-schedule themselves every 20 s
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (activity.isLive && activity.dockScanning) {
            int what = msg.what;
            if (what != 101) {
                if (what == 102) {
                    // Reading and removing the head happen under the deviceItems lock. An empty
                    // list skips straight to rescheduling, and a null name is removed without
                    // display.
                    synchronized (activity.deviceItems) {
                        if (activity.deviceItems.size() != 0) {
                            LiveItem liveItem = activity.deviceItems.get(0);
                            String name = liveItem.getName();
                            if (name != null) {
                                activity.moodCommentController.addFloatingImage(name);
                            }
                            activity.deviceItems.remove(0);
                        }
                    }
                    activity.messageHandler.sendEmptyMessageDelayed(102, 20000L);
                    return;
                }
                // Any code other than 101 and 102 is ignored.
                return;
            }
            // 101 is not re-posted here. The next 101 comes only when the listener reports users
            // or a count, so without a callback the refresh loop stops.
            if (activity.liveAction != null && activity.commentListView != null) {
                activity.liveAction.setUserListListener(new LiveSession.UserListListener() {
                    @Override
                    public void onUsersChanged(List<FbComment> users) {
                        activity.commentListView.setComments(users);
                        activity.messageHandler.sendEmptyMessageDelayed(101, 20000L);
                    }

                    @Override
                    public void onCountChanged(int count) {
                        activity.messageHandler.sendEmptyMessageDelayed(101, 20000L);
                    }
                });
            }
            // When liveAction is null or not ready, setViewers is skipped, though the listener
            // above may already be installed.
            if (activity.liveAction == null || !activity.liveAction.isReady()) {
                return;
            }
            activity.liveAction.setViewers(activity.deviceItems);
        }
    }
}
