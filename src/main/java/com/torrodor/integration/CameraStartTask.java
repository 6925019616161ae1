/*
 * On run, clears main's pending capture, turns on both software face-tracking preferences in
 * CameraView, and then switches main into camera mode.
 */
package com.torrodor.integration;

import com.torrodor.camera.CameraView;

class CameraStartTask
        implements Runnable {
    CameraStartTask(Main main) {
        super();
        this.main = main;
    }

    @Override
    public void run() {
        Main.resetPendingCapture(main, null);
        CameraView.setSwFaceTrackingPref(main, true);
        CameraView.setSwStickFaceTrackingPref(main, true);
        Main.switchToCameraMode(main);
    }

    final Main main;
}
