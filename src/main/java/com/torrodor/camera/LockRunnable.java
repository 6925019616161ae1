/*
 * Runnable that re-enables the owner's UI callback through setEnabled(true).
 */
package com.torrodor.camera;

class LockRunnable implements Runnable {
    final CameraControl owner;

    LockRunnable(CameraControl cameraControl) {
        this.owner = cameraControl;
    }

    public void run() {
        this.owner.uiCallback.setEnabled(true);
    }
}
