/*
 * On click, calls exitLive on the activity passed at construction; the clicked view is ignored.
 */
package com.torrodor.gui;

import android.view.View;

class CreateYtLiveRunClickListener implements View.OnClickListener {

    final CreateYtLiveActivity activity;

    CreateYtLiveRunClickListener(CreateYtLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.exitLive();
    }
}
