/*
 * On click, calls exitLive on the activity passed at construction; the clicked view is ignored.
 */
package com.torrodor.gui;

import android.view.View;

class CreateYtLiveStartClickListener implements View.OnClickListener {

    final CreateYtLiveActivity activity;

    CreateYtLiveStartClickListener(CreateYtLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.exitLive();
    }
}
