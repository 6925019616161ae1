/*
 * Reports focus callbacks as photo-taking analytics, each tagged with the dock connection: start
 * counts as a single auto shot, complete as double and cancel as multi.
 */
package com.torrodor.integration;

import app.analytics.GaEvents;

import com.torrodor.camera.face.FocusCallback;

class FocusAnalyticsListener implements FocusCallback {
    final Main main;

    FocusAnalyticsListener(Main main) {
        this.main = main;
    }

    @Override
    public void onFocusStart() {
        GaEvents.trackTakePicAutoSingle(main.cameraManager.getDockConnection());
    }

    @Override
    public void onFocusComplete() {
        GaEvents.trackTakePicAutoDouble(main.cameraManager.getDockConnection());
    }

    @Override
    public void onFocusCancel() {
        GaEvents.trackTakePicAutoMulti(main.cameraManager.getDockConnection());
    }
}
