package com.torrodor.camera;

import app.bluetooth.CommandCodes;

/**
 * Forwards a result code to the record listener as event 600. Code -1 is forwarded only while the
 * session is not busy. Any other code is always forwarded, and it also sends commandCode61 when
 * the capture controller has a single shot armed.
 */
class ResultNotifier implements Runnable {
    final int code;
    final CameraControl owner;

    ResultNotifier(CameraControl cameraControl, int code) {
        this.owner = cameraControl;
        this.code = code;
    }

    public void run() {
        if (this.code == -1) {
            if (!this.owner.sessionState.busy && this.owner.recordListener != null) {
                this.owner.recordListener.onEvent(600, this.code);
            }
        } else {
            if (this.owner.recordListener != null) {
                this.owner.recordListener.onEvent(600, this.code);
            }
            if (this.owner.cameraView.getCaptureController() != null && this.owner.cameraView.getCaptureController().singleShotArmed) {
                this.owner.cameraView.getCaptureController().sendCommand(CommandCodes.commandCode61);
            }
        }
    }
}
