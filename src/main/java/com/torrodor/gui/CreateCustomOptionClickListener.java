/*
 * Handles a click on the custom live screen by passing the activity to
 * CreateCustomLiveActivity.submitUrl; the clicked view is not used.
 */
package com.torrodor.gui;

import android.view.View;

class CreateCustomOptionClickListener implements View.OnClickListener {

    final CreateCustomLiveActivity activity;

    CreateCustomOptionClickListener(CreateCustomLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        CreateCustomLiveActivity.submitUrl(this.activity);
    }
}
