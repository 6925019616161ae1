/*
 * Routes taps on the camera screen's control icons, by view id, to Main's actions and analytics
 * events. Every tap first stops any panorama. Switch camera, flash, the gallery views and capture
 * are handled before a shared reset. Every later id first clears the alert bar, hides views,
 * resets face tracking and stops the gesture controller, then runs its own action.
 */
package com.torrodor.integration;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import app.analytics.AppConfig;
import app.analytics.GaEvents;

import com.torrodor.camare.GestureController;
import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.ScreenUtils;

class ControlClickListener implements View.OnClickListener {
    final Main main;

    ControlClickListener(Main main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        // This runs for every id, including ones that no branch below handles.
        main.stopPanorama();

        int id = v.getId();
        if (id == R.id.iv_switch_camera) {
            main.releaseCameras();
            // The analytics event's second argument is true when getCameraFacing() returns 1 at
            // this point, after the cameras were released.
            main.scheduleZoomSync(true);

            GaEvents.trackSwitchCamera(main.cameraManager.getDockConnection(),
                    main.cameraView.getCameraFacing() == 1);
            return;
        }

        if (id == R.id.iv_flashLight) {
            Main.toggleFlash(main);
            return;
        }

        if (id == R.id.iv_photo_thumb) {
            Main.openPhotoGallery(main);
            return;
        }

        if (id == R.id.viewPhotoGallery) {
            Main.openPhotoGallery(main);
            return;
        }

        if (id == R.id.iv_camera_capture) {
            Main.startGimbalMove(main, 10);
            GaEvents.trackTakePic(main.cameraManager.getDockConnection(),
                    main.cameraView.getCameraFacing() == 1);
            return;
        }

        // This reset also runs for an id that matches none of the branches below, which then does
        // nothing more.
        main.alertBarContainer.removeAllViews();
        main.hideViews();
        main.resetFaceTracking();
        GestureController.getInstance().stop();

        if (id == R.id.iv_camera) {
            // The selected state is read after the toggle, so handleMenuAction reapplies currentEv
            // only when tracking was just switched on, and analytics receives the new state.
            Main.toggleFaceTracking(main);
            if (main.faceTrackingIcon.isSelected()) {
                main.handleMenuAction(main.currentEv);
            }

            GaEvents.trackSwitchFaceTracking(main.cameraManager.getDockConnection(),
                    main.faceTrackingIcon.isSelected());
            return;
        }

        if (id == R.id.iv_fun) {
            Main.toggleFunMenu(main);
            return;
        }

        if (id == R.id.iv_video) {
            Main.toggleSmartVideo(main);
            return;
        }

        if (id == R.id.iv_connect_ble) {
            Main.connectDevice(main);
            return;
        }

        if (id == R.id.iv_setting) {
            Main.handleCaptureClick(main);
            return;
        }

        if (id == R.id.viewManual) {
            Main.toggleRecording(main);
            main.manualController.hide();
            return;
        }

        if (id == R.id.iv_app) {
            // All four values come from the OtherApp section; when AppPackage is empty the tap
            // does nothing.
            String appPackage = ConfigManager.getInstance().getString("OtherApp", "AppPackage");
            String appUrl = ConfigManager.getInstance().getString("OtherApp", "AppUrl");
            String appScheme = ConfigManager.getInstance().getString("OtherApp", "AppScheme");
            String activity = ConfigManager.getInstance().getString("OtherApp", "Activity");
            if (!TextUtils.isEmpty(appPackage)) {
                Intent intent = new Intent();
                // Open the other app when installed, otherwise its download page
                if (ScreenUtils.isAppInstalled(main, appPackage)) {
                    // With a scheme the app is opened through ACTION_VIEW on that URI; without one
                    // an explicit component is built from the package and the Activity value.
                    if (!TextUtils.isEmpty(appScheme)) {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(appScheme));
                    } else {
                        intent.setPackage(appPackage);
                        intent.setClassName(appPackage, activity);
                    }
                } else {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appUrl));
                }
                // Any failure to start, such as no activity matching the intent, is printed and
                // swallowed so the tap does not crash the screen.
                try {
                    main.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        if (id == R.id.iv_photoRatio) {
            // With photo scale disabled the tap does nothing beyond the shared reset; otherwise
            // the camera icon's selection flips, the manual controller toggles and the manual
            // view, if present, is deselected.
            if (AppConfig.getInstance().isPhotoScaleEnabled()) {
                main.cameraIcon.setSelected(!main.cameraIcon.isSelected());
                main.manualController.toggleVisibility();
                main.resetRotate();
                if (main.manualView != null) {
                    main.manualView.setSelected(false);
                }
            }
            return;
        }

        if (id == R.id.ivBetaOption) {
            Main.toggleBetaMenu(main);
            GaEvents.trackBetaOption(main.cameraManager.getDockConnection());
            return;
        }

        if (id == R.id.ivBroadcastLive) {
            Main.toggleLiveMenu(main);
            return;
        }

        if (id == R.id.ivMirror) {
            main.toggleLiveOption();
        }
    }
}
