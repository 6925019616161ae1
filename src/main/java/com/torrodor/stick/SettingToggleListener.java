/*
 * Flips the stored face-frame setting on click. It reads the current value, updates the clicked
 * icon, saves the inverse and logs it with the current stick. The clicked view must be an
 * ImageView, or the cast throws.
 */
package com.torrodor.stick;

import android.view.View;
import android.widget.ImageView;

import app.analytics.GaEvents;

import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

class SettingToggleListener implements View.OnClickListener {
    final Setting setting;

    SettingToggleListener(Setting setting) {
        this.setting = setting;
    }

    public void onClick(View v) {
        boolean isOn = !AppSettings.isFaceFrame(setting);
        setting.setSwitchIcon(isOn, (ImageView) v);
        AppSettings.setFaceFrame(setting, isOn);
        GaEvents.trackFaceFrame(AppController.getInstance().getCurrentStick(setting), isOn);
    }
}
