package com.torrodor.camera;

import com.torrodor.camera.face.BurstShotHandler;

/**
 * FaceView's burst listener: when the burst stops, the auto search may start again on the next
 * empty frame.
 */
class FaceBurstShotListener implements BurstShotHandler.ShotListener {
    final FaceView owner;

    FaceBurstShotListener(FaceView owner) {
        this.owner = owner;
    }

    @Override
    public void onRunningChanged(boolean running) {
        // autoSearchStarted was set when the timer started; a run changes nothing more.
    }

    @Override
    public void onStopped(boolean value) {
        owner.autoSearchStarted = value;
    }
}
