/*
 * Toggles the Bluetooth headset option on the Setting screen. It starts or stops SCO audio from
 * the current btHeadsetOn value, flips that value, then updates the icon, stores the setting and
 * reports it. The icon updated is the one given at construction, not the clicked view.
 */
package com.torrodor.integration;

import android.view.View;
import android.widget.ImageView;

import app.analytics.GaEvents;

import com.torrodor.application.AppController;
import com.torrodor.camera.BluetoothHelper;
import com.torrodor.lib.AppSettings;

class RecordToggleListener implements View.OnClickListener {
    final Setting setting;
    final ImageView icon;

    RecordToggleListener(Setting setting, ImageView icon) {
        this.setting = setting;
        this.icon = icon;
    }

    @Override
    public void onClick(View view) {
        // The branch uses the old value: if it was off, SCO starts, and the flag then becomes
        // true.
        if (!this.setting.btHeadsetOn) {
            BluetoothHelper.getInstance().startSco();
        } else {
            BluetoothHelper.getInstance().stopSco();
        }
        this.setting.btHeadsetOn = !this.setting.btHeadsetOn;
        this.setting.setSwitchImage(this.setting.btHeadsetOn, this.icon);
        AppSettings.setBluetoothHeadset(this.setting, this.setting.btHeadsetOn);
        GaEvents.trackBluetoothHeadset(AppController.getInstance().getTracker(this.setting), this.setting.btHeadsetOn);
    }
}
