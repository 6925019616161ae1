/*
 * Gesture callbacks over the camera preview for Main. A down press dismisses a visible alert bar,
 * and a long press can start recording. A multi-finger scroll shows or hides overlays, with the
 * direction depending on rotation. A single tap is consumed while the live broadcast layout is
 * visible. Returning true marks the gesture as handled.
 */
package com.torrodor.integration;

import android.view.MotionEvent;
import android.view.View;

import app.analytics.AppConfig;
import app.camera.overlay.ManualFocusController;

class GestureHandler extends ManualFocusController.GestureListener {
    final Main activity;

    GestureHandler(Main activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // With no alert bar, or one that is not visible, the down event is left unconsumed.
        if (activity.alertBarContainer == null || activity.alertBarContainer.getVisibility() != View.VISIBLE) {
            return false;
        }
        activity.alertBarContainer.setVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean onLongPress(MotionEvent event) {
        // Long-press recording needs the custom config flag, no running recorder, no panorama
        // capture in progress and no photo sequence.
        if (AppConfig.getInstance().isFiebotFaceTrackingCustom() && !activity.cameraView.recorderRunning && (activity.panoramaController == null || !activity.panoramaController.isCapturing()) && activity.photoSequence == null) {
            activity.recordController.startRecording();
            activity.resetCameraUi();
            return true;
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent current, float distanceX, float distanceY) {
        // Needs the hide-control config, mode 0 and at least two pointers on the current event; a
        // one-finger scroll returns false.
        if (!AppConfig.getInstance().isCanHideControl() || activity.mode != 0 || current.getPointerCount() <= 1) {
            return false;
        }
        // Multi-finger swipe; which direction shows the overlays depends on the rotation angle
        if (activity.rotationAngle == 0) {
            if (distanceY > 0.0f) {
                Main.showOverlays(activity);
            } else {
                Main.hideOverlays(activity);
            }
        } else if (activity.rotationAngle == 90) {
            if (distanceX < 0.0f) {
                Main.showOverlays(activity);
            } else {
                Main.hideOverlays(activity);
            }
        } else if (activity.rotationAngle == 180) {
            if (distanceY < 0.0f) {
                Main.showOverlays(activity);
            } else {
                Main.hideOverlays(activity);
            }
        } else if (distanceX > 0.0f) {
            Main.showOverlays(activity);
        } else {
            Main.hideOverlays(activity);
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // True only when broadcastLivingLayout exists and is visible; otherwise the tap is not
        // consumed.
        return activity.broadcastLivingLayout != null && activity.broadcastLivingLayout.getVisibility() == View.VISIBLE;
    }
}
