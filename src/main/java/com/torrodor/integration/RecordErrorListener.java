/*
 * Ends a running recording when storage fills up or the encoder reports an error, unless the
 * activity is in mode 4. Both paths call finishRecording with 240 and true; only storage-full also
 * shows a 3 s tip.
 */
package com.torrodor.integration;

import com.torrodor.camera.CameraView;
import com.torrodor.ui.R;
import com.galnovio.media.record.MediaEncoder;

class RecordErrorListener implements CameraView.RecordingListener {
    final Main activity;

    RecordErrorListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onStorageFull() {
        // The event is ignored unless cameraView exists, the recorder is running and mode is not
        // 4.
        if (activity.cameraView != null && activity.cameraView.recorderRunning && activity.mode != 4) {
            activity.showTip(null, activity.getString(R.string.gw_not_enough_storage_space), -1, 3000);
            activity.finishRecording(240, true);
        }
    }

    @Override
    public void onError(MediaEncoder.ErrorCode errorCode, String message) {
        if (activity.cameraView != null && activity.cameraView.recorderRunning && activity.mode != 4) {
            activity.finishRecording(240, true);
        }
    }
}
