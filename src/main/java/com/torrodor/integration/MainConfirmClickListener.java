/*
 * On click, starts a photo sequence over main.captureQueue using the speed and duration currently
 * selected in the two adapters, then dismisses the move-fast popup.
 */
package com.torrodor.integration;

import android.view.View;

import app.ui.adapter.DurationAdapter;
import app.ui.adapter.SpeedAdapter;

class MainConfirmClickListener
        implements android.view.View.OnClickListener {
    MainConfirmClickListener(Main main, SpeedAdapter speedadapter, DurationAdapter durationadapter) {
        super();
        this.main = main;
        adapter = speedadapter;
        selector = durationadapter;
    }

    @Override
    public void onClick(View view) {
        // This is set before dismiss so that MainPopupDismissListener, which reads and then clears
        // the flag, skips showPrepareMoveFast for this dismissal.
        main.deviceMode = true;
        Main.startPhotoSequence(main, main.captureQueue, adapter.getSelected(), selector.getSelected());
        main.moveFastPopup.dismiss();
    }

    final SpeedAdapter adapter;
    final Main main;
    final DurationAdapter selector;
}
