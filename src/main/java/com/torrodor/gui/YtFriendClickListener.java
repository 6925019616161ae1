/*
 * Click handler for the friend privacy row; stores privacy code 2, which also re-marks the
 * selected option.
 */
package com.torrodor.gui;

import android.view.View;

class YtFriendClickListener implements View.OnClickListener {
    final CreateYtLiveActivity activity;

    YtFriendClickListener(CreateYtLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CreateYtLiveActivity.setPrivacy(activity, 2);
    }
}
