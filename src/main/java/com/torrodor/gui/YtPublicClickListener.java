/*
 * Click handler for the public privacy row; stores privacy code 0, which also re-marks the
 * selected option.
 */
package com.torrodor.gui;

import android.view.View;

class YtPublicClickListener implements View.OnClickListener {
    final CreateYtLiveActivity activity;

    YtPublicClickListener(CreateYtLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CreateYtLiveActivity.setPrivacy(activity, 0);
    }
}
