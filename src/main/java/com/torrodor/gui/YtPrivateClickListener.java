/*
 * Click handler for the private privacy row; stores privacy code 1, which also re-marks the
 * selected option.
 */
package com.torrodor.gui;

import android.view.View;

class YtPrivateClickListener implements View.OnClickListener {
    final CreateYtLiveActivity activity;

    YtPrivateClickListener(CreateYtLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CreateYtLiveActivity.setPrivacy(activity, 1);
    }
}
