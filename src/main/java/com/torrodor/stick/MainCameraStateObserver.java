/*
 * Sends each camera focus event to analytics with the Main screen's current stick, read when the
 * event fires: start maps to single, complete to double and cancel to multi auto-capture.
 */
package com.torrodor.stick;

import app.analytics.GaEvents;

import com.torrodor.camera.face.FocusCallback;

class MainCameraStateObserver implements FocusCallback {
    final Main main;

    MainCameraStateObserver(Main main) {
        this.main = main;
    }

    @Override // com.torrodor.camera.face.FocusCallback
    public void onFocusStart() {
        GaEvents.trackTakePicAutoSingle(main.currentStick);
    }

    @Override // com.torrodor.camera.face.FocusCallback
    public void onFocusComplete() {
        GaEvents.trackTakePicAutoDouble(main.currentStick);
    }

    @Override // com.torrodor.camera.face.FocusCallback
    public void onFocusCancel() {
        GaEvents.trackTakePicAutoMulti(main.currentStick);
    }
}
