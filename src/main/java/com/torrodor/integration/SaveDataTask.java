/*
 * Runnable that reports the activity's flashMode, with the dock connection, to analytics;
 * flashMode is read when run, not when constructed.
 */
package com.torrodor.integration;

import app.analytics.GaEvents;

class SaveDataTask implements Runnable {
    final Main activity;

    SaveDataTask(Main activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        GaEvents.trackFlash(activity.cameraManager.getDockConnection(), activity.flashMode);
    }
}
