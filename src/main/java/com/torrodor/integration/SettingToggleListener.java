/*
 * Flips the manual-mode preference on each click: the switch image is drawn for the new state
 * first, and then the new value is saved through ManualPrefs.
 */
package com.torrodor.integration;

import android.view.View;
import android.widget.ImageView;

import app.camera.overlay.ManualPrefs;

class SettingToggleListener
        implements android.view.View.OnClickListener {
    SettingToggleListener(Setting setting, ImageView imageview) {
        super();
        this.setting = setting;
        imageView = imageview;
    }

    @Override
    public void onClick(View view) {
        boolean flag;
        // flag is the inverse of the stored value, so an enabled preference becomes false and a
        // disabled one becomes true.
        if (!ManualPrefs.isManualEnabled(setting))
            flag = true;
        else
            flag = false;
        setting.setSwitchImage(flag, imageView);
        ManualPrefs.setManualEnabled(setting, flag);
    }

    final ImageView imageView;
    final Setting setting;
}
