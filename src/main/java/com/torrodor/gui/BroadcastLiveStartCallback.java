/*
 * Continues starting a broadcast once the live action's reset succeeds. It copies the activity's
 * chosen privacy, description, ids and name into the live action, shows a progress indicator, and
 * asks the live action to create the live video. On success the progress is dismissed and the
 * activity finishes with its result. On failure the progress is dismissed and a short toast
 * reports it, and a failed reset does nothing.
 */
package com.torrodor.gui;

import android.widget.Toast;

import com.torrodor.live.LiveActionFb;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;

class BroadcastLiveStartCallback implements LiveActionFb.ResetCallback {

    final BroadcastLiveActivity activity;

    BroadcastLiveStartCallback(BroadcastLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        // Setter names differ from the fields they receive: description goes to setRoomId,
        // selectedPageId to setUserId, selectedGroupId to setPageToken, selectedTarget to
        // setPageId and liveName to setGroupId.
        this.activity.liveAction.setPrivacy(this.activity.groupType);
        this.activity.liveAction.setRoomId(this.activity.description);
        this.activity.liveAction.setUserId(this.activity.selectedPageId);
        this.activity.liveAction.setPageToken(this.activity.selectedGroupId);
        this.activity.liveAction.setPageId(this.activity.selectedTarget);
        this.activity.liveAction.setGroupId(this.activity.liveName);
        WFApp.getInstance().showProgressWithFlag(this.activity, "", "", false, true);
        this.activity.liveAction.createLiveVideo(new LiveActionFb.LiveVideoCallback() {

            @Override
            public void onSuccess() {
                WFApp.getInstance().dismissProgress();
                BroadcastLiveStartCallback.this.activity.finishWithResult();
            }

            @Override
            public void onFailure(int code, String message) {
                WFApp.getInstance().dismissProgress();
                Toast.makeText(BroadcastLiveStartCallback.this.activity, R.string.wf_live_rtmp_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onFailure(int code) {
        // Do nothing
    }
}
