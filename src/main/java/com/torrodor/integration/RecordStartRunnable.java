/*
 * Starts video recording for the given mode, resets Main's recording clock and face detection, and
 * dismisses the app progress dialog once done.
 */
package com.torrodor.integration;

import android.content.Context;

import app.analytics.AppConfig;

import com.torrodor.lib.AppSettings;
import com.galnovio.wonderfie.WFApp;

class RecordStartRunnable implements Runnable {
    final Main main;
    final int mode;

    RecordStartRunnable(Main main, int mode) {
        this.main = main;
        this.mode = mode;
    }

    @Override
    public void run() {
        main.setMode(3);

        // The media recorder path is used only for mode 1 when the config offers the video
        // tracking choice, video face tracking is off, and the stored choice flag is false or
        // absent; every other case records with the mode.
        if (mode == 1
                && AppConfig.getInstance().isVideoFaceTrackingChoice()
                && !AppSettings.isVideoFaceTracking(main)
                && !main.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("IsChoiceVideoObjectTracking", false)) {
            main.cameraView.startMediaRecorder();
        } else {
            main.cameraView.startVideoRecording(mode);
        }

        main.refreshRecordingUi();

        main.recordController.reset();
        main.isLandscapeRecording = main.isVideoMode();
        main.startTime = System.currentTimeMillis();
        main.pausedDuration = 0;
        main.orientationAngle = mode;
        // Removing any pending tick first keeps a single clock runnable, which first fires 1000 ms
        // after startTime.
        main.mainHandler.removeCallbacks(main.clockRunnable);
        long offset = 1000;
        main.mainHandler.postDelayed(main.clockRunnable, offset);

        if (main.isFaceTrackingSupported()) {
            main.cameraView.startFaceDetectionIfSupported();
            main.controlButtonA.setTag(1);
        } else {
            main.controlButtonA.setTag(2);
            main.cameraView.stopFaceDetection();
        }

        WFApp.getInstance().dismissProgress();
    }
}
