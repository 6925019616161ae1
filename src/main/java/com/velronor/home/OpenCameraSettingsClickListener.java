/*
 * Opens the camera settings screen with the activity's camera parameters and waits for its result,
 * so SettingActivity can close itself when that screen is done.
 */
package com.velronor.home;

import android.content.Intent;
import android.view.View;

import com.torrodor.camera.CameraParams;
import com.torrodor.integration.Setting;

class OpenCameraSettingsClickListener implements View.OnClickListener {
    final SettingActivity activity;

    OpenCameraSettingsClickListener(SettingActivity activity) {
        this.activity = activity;

    }

    /**
     * Request code 100 is matched in onActivityResult. The done result (100) there also finishes
     * SettingActivity.
     */
    public void onClick(View view) {
        Intent intent = new Intent(activity, Setting.class);
        // SettingActivity.onCreate reads the parameters under this same canonical-name key, so the
        // settings screen receives exactly what this screen was given.
        intent.putExtra(CameraParams.class.getCanonicalName(), activity.cameraParams);
        activity.startActivityForResult(intent, 100);
    }
}
