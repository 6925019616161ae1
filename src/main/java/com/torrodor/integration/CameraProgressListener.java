/*
 * Drives Main's duration text during a camera progress run: it is shown on start, refreshed on the
 * UI thread at each tick, and cleared and hidden on end.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.camera.CameraControl;

class CameraProgressListener implements CameraControl.ProgressListener {
    final Main main;

    CameraProgressListener(Main main) {
        this.main = main;
    }

    @Override
    public void onProgressStart() {
        main.durationText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgress(final int progress) {
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // updateCounterLabel sets the label first; a positive progress then overwrites it
                // with the bare number (3 shows "3"), while 0 leaves updateCounterLabel's text.
                Main.updateCounterLabel(main, main.durationText, progress);

                if (progress > 0) {
                    main.durationText.setText("" + progress);
                }
            }
        });
    }

    @Override
    public void onProgressEnd() {
        main.durationText.setText("");
        main.durationText.setVisibility(View.GONE);
    }
}
