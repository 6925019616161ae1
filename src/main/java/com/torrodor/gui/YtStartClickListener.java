/*
 * Click handler for the input panel's start button; startBroadcast checks the title before
 * creating anything.
 */
package com.torrodor.gui;

import android.view.View;

class YtStartClickListener implements View.OnClickListener {
    final CreateYtLiveActivity activity;

    YtStartClickListener(CreateYtLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startBroadcast();
    }
}
