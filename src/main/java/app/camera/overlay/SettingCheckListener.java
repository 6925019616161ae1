/*
 * Reacts to the Bluetooth headset checkbox. It saves the new state, reports it as an analytics
 * event, then refreshes the screen panel.
 */
package app.camera.overlay;

import android.app.Activity;
import android.widget.CompoundButton;

import app.analytics.GaEvents;

import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

class SettingCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Activity activity;
    final ScreenPanel panel;

    /**
     * The builder argument is unused. The activity serves both the setting and the analytics
     * tracker lookup.
     */
    SettingCheckListener(SettingsMenuBuilder settingsMenuBuilder, Activity activity, ScreenPanel screenPanel) {
        this.activity = activity;
        panel = screenPanel;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The setting is saved before the panel refreshes, so the refresh runs after the new value
        // is stored.
        AppSettings.setBluetoothHeadset(activity, isChecked);
        GaEvents.trackBluetoothHeadset(AppController.getInstance().getTracker(activity), isChecked);
        panel.refresh();
    }
}
