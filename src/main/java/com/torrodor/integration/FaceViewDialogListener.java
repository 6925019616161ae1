/*
 * Ties the face view's count to main.closerHint: a count reset shows the hint, and a finished
 * count cancels it.
 */
package com.torrodor.integration;

import com.torrodor.camera.FaceView;

class FaceViewDialogListener
        implements FaceView.CountListener {
    FaceViewDialogListener(Main main) {
        super();
        this.main = main;
    }

    @Override
    public void onCountReset() {
        main.closerHint.show();
    }

    @Override
    public void onCountDone() {
        main.closerHint.cancel();
    }

    final Main main;
}
