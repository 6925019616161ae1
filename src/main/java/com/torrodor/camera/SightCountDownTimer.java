package com.torrodor.camera;

import android.os.CountDownTimer;

/**
 * Countdown that reports the whole seconds left to a progress listener and then takes a picture.
 * onTick keeps the last rounded value in owner.seconds; onFinish waits 250 ms, ends the countdown,
 * captures with location and calls owner.schedule(700, false).
 */
class SightCountDownTimer extends CountDownTimer {
    final CameraView cameraView;
    final CameraControl.ProgressListener listener;
    final CameraControl owner;

    public void onFinish() {
        this.owner.uiHandler.postDelayed(new Runnable() {

            public void run() {
                CameraControl.finishCountdown(SightCountDownTimer.this.owner, SightCountDownTimer.this.listener);
                SightCountDownTimer.this.cameraView.takePictureWithLocation();
                SightCountDownTimer.this.owner.schedule(700, false);
            }
        }, 250);
    }

    SightCountDownTimer(CameraControl cameraControl, long millisInFuture, long countDownInterval, CameraControl.ProgressListener listener, CameraView cameraView) {
        super(millisInFuture, countDownInterval);
        this.owner = cameraControl;
        this.listener = listener;
        this.cameraView = cameraView;
    }

    /**
     * The listener gets the rounded seconds plus one, once per change: with 2400 ms left the value
     * rounds to 2 and 3 is reported.
     */
    public void onTick(long millisUntilFinished) {
        float secondsUntilFinished = ((float) millisUntilFinished) / 1000.0f;
        if (Math.round(secondsUntilFinished) != this.owner.seconds) {
            this.owner.seconds = Math.round(secondsUntilFinished);
            if (this.listener != null) {
                this.listener.onProgress(this.owner.seconds + 1);
            }
        }
    }
}
