/*
 * When run, sets one of CaptureController's armed flags, chosen by the command it was built with.
 * Any command other than shot, burst, timelapse or face changes nothing.
 */
package com.torrodor.camera;

/**
 * Posted by CaptureController.pushCommand 700 ms after a mode command: arms that mode.
 */
class DelayedCommandTask implements Runnable {
    final CaptureController owner;
    final int command;

    DelayedCommandTask(CaptureController owner, int command) {
        this.owner = owner;
        this.command = command;
    }

    @Override
    public void run() {
        // Each case sets exactly one flag and leaves the other three as they are.
        switch (command) {
            case CaptureController.CAMERA_COMMAND_SHOT:
                owner.singleShotArmed = true;
                break;
            case CaptureController.CAMERA_COMMAND_BURST:
                owner.burstArmed = true;
                break;
            case CaptureController.CAMERA_COMMAND_TIMELAPSE:
                owner.timelapseArmed = true;
                break;
            case CaptureController.CAMERA_COMMAND_FACE:
                owner.faceArmed = true;
                break;
            default:
                break;
        }
    }
}
