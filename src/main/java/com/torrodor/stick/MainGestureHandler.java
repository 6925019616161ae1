/*
 * Maps screen gestures to capture-mode changes on the Main screen. Swipe up selects mode 1 and
 * swipe down selects mode 2; each is ignored while recording or when that mode is already active.
 * A long press disables the buttons only when custom stick face tracking is on in AppConfig and no
 * recording runs.
 */
package com.torrodor.stick;

import android.view.MotionEvent;

import app.analytics.AppConfig;
import app.gesture.GestureHandler;

class MainGestureHandler implements GestureHandler.GestureCallback {
    final Main main;

    MainGestureHandler(Main main) {
        this.main = main;
    }

    @Override // app.gesture.GestureHandler.GestureCallback
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override // app.gesture.GestureHandler.GestureCallback
    public void onSwipeUp() {
        if (main.cameraView.recorderRunning) {
            return;
        }
        if (main.captureMode != 1) {
            Main.toggleCaptureMode(main);
        }
    }

    @Override // app.gesture.GestureHandler.GestureCallback
    public void onSwipeDown() {
        if (main.cameraView.recorderRunning) {
            return;
        }
        if (main.captureMode != 2) {
            Main.toggleCaptureMode(main);
        }
    }

    public void onLongPress(MotionEvent e) {
        boolean hasFaceCus = AppConfig.getInstance().isStickFaceTrackingCustom();
        if (hasFaceCus && !main.cameraView.recorderRunning) {
            main.disableButtons();
        }
    }
}
