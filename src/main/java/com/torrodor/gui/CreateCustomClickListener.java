/*
 * Handles a click on the custom live screen by calling the activity's exitLive; the clicked view
 * is ignored.
 */
package com.torrodor.gui;

import android.view.View;

class CreateCustomClickListener implements View.OnClickListener {

    final CreateCustomLiveActivity activity;

    CreateCustomClickListener(CreateCustomLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.exitLive();
    }
}
