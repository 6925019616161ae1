/*
 * Timer task scheduled one second after a first 400 press; clears owner.autoPlay, then has
 * UiResetRunnable finish the recording on the UI thread.
 */
package com.torrodor.integration;

import java.util.TimerTask;

class ResetFlagTask extends TimerTask {
    final DockListener dockListener;

    ResetFlagTask(DockListener dockListener) {
        super();
        this.dockListener = dockListener;
    }

    public void run() {
        dockListener.owner.autoPlay = false;
        dockListener.owner.runOnUiThread(new UiResetRunnable(this));
    }
}
