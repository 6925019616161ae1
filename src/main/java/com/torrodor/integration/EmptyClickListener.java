/*
 * Click listener whose onClick does nothing, so a view given this listener has no click effect
 * from it.
 */
package com.torrodor.integration;

import android.view.View;

class EmptyClickListener implements View.OnClickListener {
    final Main activity;

    EmptyClickListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
    }
}
