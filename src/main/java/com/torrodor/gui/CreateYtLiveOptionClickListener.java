/*
 * On click, passes the activity to CreateYtLiveActivity.resetToLogin; the clicked view is not
 * used.
 */
package com.torrodor.gui;

import android.view.View;

class CreateYtLiveOptionClickListener implements View.OnClickListener {

    final CreateYtLiveActivity activity;

    CreateYtLiveOptionClickListener(CreateYtLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        CreateYtLiveActivity.resetToLogin(this.activity);
    }
}
