/*
 * Sets hasPhotoError before asking for a one-shot frame, so the next onJpegPreview in
 * CameraCallbacks takes its saveTempPhoto branch.
 */
package com.torrodor.integration;

class StartPreviewTask implements Runnable {
    final Main activity;

    StartPreviewTask(Main activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hasPhotoError = true;
        activity.cameraView.requestOneShotFrame();
    }
}
