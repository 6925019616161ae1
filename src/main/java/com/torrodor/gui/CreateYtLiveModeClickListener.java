/*
 * On click, sets the activity's state field to 2 and then calls showInputView, so the state is
 * already set when the input view is shown.
 */
package com.torrodor.gui;

import android.view.View;

class CreateYtLiveModeClickListener implements View.OnClickListener {

    final CreateYtLiveActivity activity;

    CreateYtLiveModeClickListener(CreateYtLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.state = 2;
        this.activity.showInputView();
    }
}
