/*
 * Logs the Main screen's flash mode with its current stick; both values are read when run, not
 * when constructed.
 */
package com.torrodor.stick;

import app.bluetooth.BluetoothController;
import app.analytics.GaEvents;

class MainStatusReporter implements Runnable {
    final Main main;

    MainStatusReporter(Main main) {
        this.main = main;
    }

    @Override // java.lang.Runnable
    public void run() {
        BluetoothController curStick = main.currentStick;
        int flash = main.flashMode;
        GaEvents.trackFlash(curStick, flash);
    }
}
