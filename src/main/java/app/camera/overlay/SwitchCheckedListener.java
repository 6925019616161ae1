/*
 * Saves the shutter sound switch state on every toggle, records it through GaEvents.trackShutter
 * and notifies the ScreenPanel.
 */
package app.camera.overlay;

import android.app.Activity;
import android.widget.CompoundButton;

import app.analytics.GaEvents;
import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final Activity activity;
    final ScreenPanel callback;

    SwitchCheckedListener(SimpleSettingsMenu owner, Activity activity, ScreenPanel callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppSettings.setShutterSound(activity, isChecked);
        GaEvents.trackShutter(AppController.getInstance().getTracker(activity), isChecked);
        // There is no unchanged-value check or null test here, so each toggle saves and notifies,
        // and a ScreenPanel must be supplied.
        callback.onShutterSoundChanged();
    }
}
