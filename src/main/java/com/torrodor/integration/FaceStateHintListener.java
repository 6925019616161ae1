/*
 * Shows Main's closer hint when the face surface reports its maximum steps and cancels it once the
 * face is aligned.
 */
package com.torrodor.integration;

import com.torrodor.camera.FaceSurfaceView;

class FaceStateHintListener implements FaceSurfaceView.FaceStateListener {
    final Main main;

    FaceStateHintListener(Main main) {
        this.main = main;
    }

    @Override
    public void onMaxSteps() {
        main.closerHint.show();
    }

    @Override
    public void onFaceAligned() {
        main.closerHint.cancel();
    }
}
