/*
 * Forwards camera focus callbacks to analytics, tagged with the Main screen's current stick read
 * at callback time: start logs the single, complete the double and cancel the multi auto-capture
 * event.
 */
package com.torrodor.stick;

import app.analytics.GaEvents;

import com.torrodor.camera.face.FocusCallback;

class MainCameraStateListener implements FocusCallback {
    final Main main;

    MainCameraStateListener(Main main) {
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
