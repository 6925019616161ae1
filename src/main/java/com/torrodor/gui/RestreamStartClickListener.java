/*
 * Click handler that asks the restream activity to load its channel list, passing true to
 * loadChannels.
 */
package com.torrodor.gui;

import android.view.View;

class RestreamStartClickListener implements View.OnClickListener {
    final CreateRestreamLiveActivity activity;

    RestreamStartClickListener(CreateRestreamLiveActivity createRestreamLiveActivity) {
        activity = createRestreamLiveActivity;
    }

    @Override
    public void onClick(View v) {
        activity.loadChannels(true);
    }
}
