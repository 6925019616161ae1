/*
 * Reports each focus event as an analytics event tagged with the dock connection from
 * main.cameraManager: start, complete and cancel map to the auto-single, auto-double and
 * auto-multi take-picture events.
 */
package com.torrodor.integration;

import app.analytics.GaEvents;

import com.torrodor.camera.face.FocusCallback;

class MainCameraListener
        implements FocusCallback {
    MainCameraListener(Main main) {
        super();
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

    final Main main;
}
