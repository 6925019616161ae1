/*
 * Ends a running recording when the recorder reports a file size limit or a stop, unless mode is 4
 * or nothing is recording. The size-limit path also shows the not-enough-storage tip for 3 s; both
 * paths call finishRecording(240, true).
 */
package com.torrodor.integration;

import com.torrodor.camera.CameraView;
import com.torrodor.ui.R;

class StorageFullListener implements CameraView.RecordStatusListener {
    final Main activity;

    StorageFullListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onFileSizeLimit() {
        if (activity.cameraView != null && activity.cameraView.recorderRunning && activity.mode != 4) {
            activity.showTip(null, activity.getString(R.string.gw_not_enough_storage_space), -1, 3000);
            activity.finishRecording(240, true);
        }
    }

    @Override
    public void onRecordStopped() {
        if (activity.cameraView != null && activity.cameraView.recorderRunning && activity.mode != 4) {
            activity.finishRecording(240, true);
        }
    }
}
