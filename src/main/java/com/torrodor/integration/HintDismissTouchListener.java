/*
 * Hides the broadcast privacy layout on any touch of the attached view.
 */
package com.torrodor.integration;

import android.view.MotionEvent;
import android.view.View;

class HintDismissTouchListener implements View.OnTouchListener {
    final Main main;

    HintDismissTouchListener(Main main) {
        this.main = main;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every event, whether down, move or up, runs this and is consumed.
        view.performClick();
        main.broadcastPrivacyLayout.setVisibility(View.GONE);
        return true;
    }
}
