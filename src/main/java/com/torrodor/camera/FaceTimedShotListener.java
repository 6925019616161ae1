package com.torrodor.camera;

import com.torrodor.camera.face.TimedShotHandler;

/**
 * FaceView's timed-step listener: when a face is back the step timer stops, and the next empty
 * frame may start it again.
 */
class FaceTimedShotListener implements TimedShotHandler.ResultListener {
    final FaceView owner;

    FaceTimedShotListener(FaceView owner) {
        this.owner = owner;
    }

    @Override
    public void onReadyChanged(boolean ready) {
        // The step itself is the handler's; FaceView keeps no ready state.
    }

    @Override
    public void onStopped(boolean value) {
        owner.noFaceNotified = value;
    }
}
