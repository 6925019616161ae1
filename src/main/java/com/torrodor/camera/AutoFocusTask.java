/*
 * Defers an autofocus request for posting; running it hands the stored start flag and callback to
 * CameraView.autoFocusWithFlash.
 */
package com.torrodor.camera;

import android.hardware.Camera;

class AutoFocusTask implements Runnable {
    final CameraView view;
    final Camera.AutoFocusCallback callback;
    final boolean startFocus;

    AutoFocusTask(CameraView view, boolean startFocus, Camera.AutoFocusCallback callback) {
        this.view = view;
        this.startFocus = startFocus;
        this.callback = callback;
    }

    public void run() {
        this.view.autoFocusWithFlash(this.startFocus, this.callback);
    }
}
