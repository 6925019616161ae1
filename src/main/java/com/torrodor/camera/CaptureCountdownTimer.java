/*
 * Runs CaptureController's capture countdown on Android's CountDownTimer. Each tick reports only a
 * change in whole seconds, compared through the owner's remainingSeconds. At the end it ends the
 * owner's countdown, reports zero and takes the picture with location.
 */
package com.torrodor.camera;

import android.os.CountDownTimer;

/**
 * CaptureController's countdown: each whole second left goes to the callback, and the picture is
 * taken when it ends.
 */
class CaptureCountdownTimer extends CountDownTimer {
    final CaptureController owner;
    final CaptureController.ActionCallback callback;
    final CameraView cameraView;

    CaptureCountdownTimer(CaptureController owner, long millisInFuture, long countDownInterval,
                          CaptureController.ActionCallback callback, CameraView cameraView) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
        this.callback = callback;
        this.cameraView = cameraView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division floors: 2999 ms left gives 2. With a 100 ms interval, each second value
        // is reported once, on the tick where it first appears.
        int seconds = (int) (millisUntilFinished / 1000);
        if (seconds != owner.remainingSeconds) {
            owner.remainingSeconds = seconds;
            if (callback != null) {
                callback.onCountdownUpdate(seconds);
            }
        }
    }

    @Override
    public void onFinish() {
        // The owner's countdown is ended before zero is shown and the picture is taken.
        owner.cancelCountdown(null);
        if (callback != null) {
            callback.onCountdownUpdate(0);
        }
        cameraView.takePictureWithLocation();
    }
}
