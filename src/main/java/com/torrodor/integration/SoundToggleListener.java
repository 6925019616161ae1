/*
 * Toggles the shutter sound when the clicked view is the iv_sound icon. It flips soundOn, updates
 * that icon, stores the value and reports it to analytics. Clicks from any other view id are
 * ignored.
 */
package com.torrodor.integration;

import android.view.View;
import android.widget.ImageView;

import app.analytics.GaEvents;

import com.torrodor.application.AppController;
import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.AppSettings;

class SoundToggleListener implements View.OnClickListener {
    final Setting setting;

    SoundToggleListener(Setting setting) {
        this.setting = setting;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_sound) {
            this.setting.soundOn = !this.setting.soundOn;
            this.setting.setSwitchImage(this.setting.soundOn, (ImageView) view);
            AppSettings.setShutterSound(this.setting, this.setting.soundOn);
            GaEvents.trackShutter(AppController.getInstance().getTracker(this.setting), this.setting.soundOn);
        }
    }
}
