/*
 * Runnable that builds a CountdownOverlay from the owning GestureController's context, text view,
 * listener and camera view, stores it as cameraHelper and shows it.
 */
package com.torrodor.camare;

import com.torrodor.camera.CountdownOverlay;

class CreateCameraTask implements Runnable {
    final GestureController owner;

    CreateCameraTask(GestureController gestureController) {
        this.owner = gestureController;
    }

    @Override
    public void run() {
        owner.cameraHelper = new CountdownOverlay(owner.context, owner.textView, owner.listener, owner.cameraView);
        owner.cameraHelper.show();
    }
}
