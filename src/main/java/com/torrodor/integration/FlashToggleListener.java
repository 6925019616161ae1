/*
 * Toggles the face-frame setting from a click on the Setting screen. It reads the stored value,
 * inverts it, shows it on the clicked view, saves it and reports it to analytics. The clicked view
 * must be an ImageView, or the cast throws.
 */
package com.torrodor.integration;

import android.view.View;
import android.widget.ImageView;

import app.analytics.GaEvents;

import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

class FlashToggleListener implements View.OnClickListener {
    final Setting setting;

    FlashToggleListener(Setting setting) {
        this.setting = setting;
    }

    @Override
    public void onClick(View view) {
        boolean faceFrame = !AppSettings.isFaceFrame(this.setting);
        setting.setSwitchImage(faceFrame, (ImageView) view);
        AppSettings.setFaceFrame(setting, faceFrame);
        GaEvents.trackFaceFrame(AppController.getInstance().getTracker(setting), faceFrame);
    }
}
