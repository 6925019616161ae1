/*
 * Click listener that carries an integer code. Only code 270 acts, by asking the activity to
 * detach the clicked view; any other code ignores the click.
 */
package com.torrodor.integration;

import android.view.View;

class ClickDispatchListener implements View.OnClickListener {
    final Main activity;
    final int code;

    ClickDispatchListener(Main activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onClick(View view) {
        if (this.code == 270) {
            activity.detachView(view);
        }
    }
}
