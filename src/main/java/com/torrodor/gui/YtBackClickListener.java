/*
 * Click handler for the YouTube login panel's close button; it calls exitLive on the activity.
 */
package com.torrodor.gui;

import android.view.View;

class YtBackClickListener implements View.OnClickListener {
    final CreateYtLiveActivity activity;

    YtBackClickListener(CreateYtLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.exitLive();
    }
}
