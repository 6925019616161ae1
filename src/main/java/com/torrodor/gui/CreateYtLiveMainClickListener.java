/*
 * Handles a click on the live setup screen by passing the activity to
 * CreateYtLiveActivity.startSignIn; the clicked view is ignored.
 */
package com.torrodor.gui;

import android.view.View;

class CreateYtLiveMainClickListener implements View.OnClickListener {

    final CreateYtLiveActivity activity;

    CreateYtLiveMainClickListener(CreateYtLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        CreateYtLiveActivity.startSignIn(this.activity);
    }
}
