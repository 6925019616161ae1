/*
 * Starts a live stream: it stops the clock ticker, launches streaming on a background thread, and
 * updates the recording UI and face detection on the calling thread.
 */
package com.torrodor.integration;

class LiveStartRunnable implements Runnable {
    final Main main;

    LiveStartRunnable(Main main) {
        this.main = main;
    }

    @Override
    public void run() {
        if (main.clockTicker != null) {
            main.mainHandler.removeCallbacks(main.clockTicker);
            Main.stopClock(main, null);
        }

        // Streaming runs on its own thread, so the UI updates below may happen before it has
        // started; the profile type and RTMP flag are set before startLiveStreaming within it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                main.cameraView.setLiveProfileType(main.liveAction.getDefaultType());
                main.cameraView.setLiveRtmpEnabled(main.liveAction.isMuted());
                main.cameraView.startLiveStreaming(main.liveAction.getPlayUrl());
            }
        }).start();

        main.refreshRecordingUi();
        main.isLandscapeRecording = main.isVideoMode();
        main.orientationAngle = 1;

        if (main.isFaceTrackingSupported()) {
            main.cameraView.startFaceDetectionIfSupported();
            main.controlButtonA.setTag(1);
        } else {
            main.controlButtonA.setTag(2);
            main.cameraView.stopFaceDetection();
        }
    }
}
