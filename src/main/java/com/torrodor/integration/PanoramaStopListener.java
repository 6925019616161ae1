/*
 * When a panorama is stopped, posts a Stop tip dialog through Main's UI handler unless the
 * activity is finishing.
 */
package com.torrodor.integration;

import com.torrodor.panorama.PanoramaController;
import com.torrodor.ui.R;

class PanoramaStopListener implements PanoramaController.StopListener {
    final Main main;

    PanoramaStopListener(Main main) {
        this.main = main;
    }

    @Override
    public void onStop() {
        if (!main.isFinishing()) {
            // With no UI handler the stop is dropped silently; posting builds the dialog on that
            // handler's thread rather than the caller's.
            if (main.uiHandler != null) {
                main.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Main.showTipDialog(main, main.getString(R.string.Stop),
                                main.getString(R.string.Interrupt_Panorama),
                                -1);
                    }
                });
            }
        }
    }
}
