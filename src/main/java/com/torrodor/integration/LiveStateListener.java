package com.torrodor.integration;

import android.view.View;

import com.torrodor.live.LiveSession;
import com.galnovio.wonderfie.WFApp;

/**
 * Reacts to the end of a live stop: applies the chosen privacy index only after a successful stop.
 */
class LiveStateListener implements LiveSession.StopListener {
    final Main activity;
    final int index;

    LiveStateListener(Main activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onStopped() {
        WFApp.getInstance().dismissProgress();
        activity.liveAction.setPrivacy(index);
        activity.updatePrivacyButton();
        activity.broadcastPrivacyLayout.setVisibility(View.GONE);
    }

    @Override
    public void onStopFailed(int code) {
        // A failed stop only closes the progress; the privacy and its UI stay as they were.
        WFApp.getInstance().dismissProgress();
    }
}
