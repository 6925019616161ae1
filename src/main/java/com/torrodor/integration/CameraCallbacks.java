/*
 * Handles capture callbacks from CameraView for Main. Photo bytes are sent in the background or
 * saved on new threads. A saved video is stored and reported to analytics. Camera readiness
 * refreshes the flash and face UI and resumes one pending action. Several callbacks read and clear
 * flags on the activity (isBusy, isLiveYouTube, isCountingDown, hasPhotoError), so code that sets
 * those flags relies on this class to consume each one once.
 */
package com.torrodor.integration;

import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import app.analytics.GaEvents;
import app.ui.anim.ViewAnimations;

import com.torrodor.camera.CameraView;
import com.torrodor.hohemstudiox.R;

class CameraCallbacks implements CameraView.CaptureListener {
    final Main activity;

    CameraCallbacks(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onPictureData(byte[] data) {
        Main.sendInBackground(activity, data, false);
        // The same dock command is sent after a picture is handed off and after a video is saved.
        activity.cameraManager.sendDockCommandO();
    }

    @Override
    public void onCameraReady(Camera camera) {
        if (!activity.isFinishing()) {
            // Only the UI changes are posted to uiHandler. The flag handling below runs directly
            // on the calling thread, so it can happen before the posted refresh.
            activity.uiHandler.post(() -> {
                if (activity.panelController != null) {
                    Main.setPanelController(activity, null);
                }
                // With the front camera, the flash icon is disabled and dimmed to 0.5 alpha. An
                // alert bar tagged "FlashLight" that is showing is also emptied and hidden.
                if (activity.cameraView.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    activity.flashLightIcon.setEnabled(false);
                    if (activity.alertBarContainer.getTag() != null && activity.alertBarContainer.getTag().equals("FlashLight") && activity.alertBarContainer.getVisibility() == View.VISIBLE) {
                        activity.alertBarContainer.removeAllViews();
                        activity.alertBarContainer.setVisibility(View.GONE);
                    }
                    activity.flashLightIcon.setAlpha(0.5f);
                } else {
                    activity.flashLightIcon.setEnabled(true);
                    activity.flashLightIcon.setAlpha(1.0f);
                }
                activity.refreshFaceStatus();
                activity.recordController.refresh();
            });
            // Only the first set flag, checked in the order isBusy, isLiveYouTube, isCountingDown,
            // is cleared and acted on. Any other set flags wait for a later onCameraReady.
            if (activity.isBusy) {
                activity.isBusy = false;
                Main.startPendingCapture(activity);
            } else if (activity.isLiveYouTube) {
                activity.isLiveYouTube = false;
                Main.startYouTubeLive(activity);
            } else if (activity.isCountingDown) {
                activity.isCountingDown = false;
                Main.launchRestreamLive(activity);
            }
            activity.refreshSelectionState();
        }
    }

    @Override
    public void onJpegPreview(byte[] data) {
        // hasPhotoError set means this JPEG goes to saveTempPhoto on a new thread. The flag is
        // cleared even when data is null, and a null frame is simply dropped.
        if (activity.hasPhotoError) {
            activity.hasPhotoError = false;
            if (data != null) {
                new Thread(() -> activity.saveTempPhoto(data)).start();
                return;
            }
            return;
        }
        // The normal path fades out the fadeView and saves the data on a new thread with true;
        // data is not null-checked on this path.
        ViewAnimations.fadeOutAndHide(activity, (ImageView) activity.findViewById(R.id.fadeView));
        new Thread(() -> activity.savePhoto(data, true)).start();
    }

    @Override
    public void onVideoSaved(String path, String name) {
        Main.saveRecordedFile(activity, path, name, activity.elapsedMillis);
        // An orientationAngle of 1 selects trackVideoSave with isLandscapeRecording; any other
        // value is passed to trackVideoFastSave. The duration is truncated to whole seconds, e.g.
        // 61999 ms becomes 61.
        if (activity.orientationAngle == 1) {
            GaEvents.trackVideoSave(activity.cameraManager.getDockConnection(), activity.isLandscapeRecording, (int) (activity.elapsedMillis / 1000L));
        } else {
            GaEvents.trackVideoFastSave(activity.cameraManager.getDockConnection(), activity.orientationAngle, (int) (activity.elapsedMillis / 1000L));
        }
        activity.cameraManager.sendDockCommandO();
    }
}
