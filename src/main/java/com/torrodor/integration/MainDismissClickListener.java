package com.torrodor.integration;

import android.view.View;

/**
 * Shows the move-fast prepare screen first, then dismisses moveFastPopup.
 */
class MainDismissClickListener
        implements android.view.View.OnClickListener {
    MainDismissClickListener(Main main) {
        super();
        this.main = main;
    }

    @Override
    public void onClick(View view) {
        main.showPrepareMoveFast();
        main.moveFastPopup.dismiss();
    }

    final Main main;
}
