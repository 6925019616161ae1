/*
 * Routes clicks on the Main screen's controls by view id. The face-tracking button toggles its
 * panel and logs the new state. The capture button stops an active recording, takes a photo in
 * mode 1, or starts the face-rotation path in any other mode. The photo button switches to mode 1,
 * and any other view first clears face overlays, alerts and the face-tracking selection, then may
 * open help or switch to mode 2.
 */
package com.torrodor.stick;

import app.bluetooth.BluetoothController;
import android.view.View;

import app.analytics.GaEvents;

import com.torrodor.hohemstudiox.R;

class MainClickListener implements View.OnClickListener {
    final Main main;

    MainClickListener(Main main) {
        this.main = main;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        if (v.getId() == R.id.iv_face_tracking) {
            Main.toggleFaceTrackingPanel(main);
            BluetoothController curStick = main.currentStick;
            // Read after the toggle, so the logged value is the button's new state.
            boolean isSelect = main.faceTrackingButton.isSelected();
            GaEvents.trackSwitchFaceTracking(curStick, isSelect);
        } else if (v.getId() == R.id.iv_camera_capture) {
            // A running recording takes priority over capture mode: the same button stops it and
            // resets the face UI instead of capturing.
            if (main.cameraView.recorderRunning) {
                main.resetFaceViews();
                main.alertBar.removeAllViews();
                main.faceTrackingButton.setSelected(false);
                main.stopRecordingUi();
            } else if (main.captureMode == 1) {
                main.runOnUiThread(new MainRefreshTask(main));
                BluetoothController stick = main.currentStick;
                // Camera facing value 1 is the front camera
                // (Camera.CameraInfo.CAMERA_FACING_FRONT).
                boolean isFront = main.cameraView.getCameraFacing() == 1;
                GaEvents.trackTakePic(stick, isFront);
            } else {
                Main.runFaceRotation(main);
                BluetoothController stick = main.currentStick;
                boolean isFront = main.cameraView.getCameraFacing() == 1;
                GaEvents.trackVideo(stick, isFront);
            }
        } else if (v.getId() == R.id.iv_photo) {
            // Guarded so a tap while already in mode 1 leaves the mode as it is.
            if (main.captureMode != 1) {
                Main.toggleCaptureMode(main);
            }
        } else {
            main.resetFaceViews();
            main.alertBar.removeAllViews();
            main.faceTrackingButton.setSelected(false);
            if (v.getId() == R.id.iv_photo_thumb) {
                Main.openHelpPage(main);
            }
            if (v.getId() == R.id.iv_video && main.captureMode != 2) {
                Main.toggleCaptureMode(main);
            }
        }
    }
}
