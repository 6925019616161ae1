/*
 * Face-frame switch callback: saves the state through AppSettings, logs it through GaEvents, then
 * calls refreshFaceTracking on the panel.
 */
package app.camera.overlay;

import android.app.Activity;
import android.widget.CompoundButton;

import app.analytics.GaEvents;
import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

class TrackingSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final Activity activity;
    final ScreenPanel panel;

    TrackingSwitchListener(SettingsMenuBuilder builder, Activity activity, ScreenPanel panel) {
        this.activity = activity;
        this.panel = panel;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Saved first, so the refresh that follows sees the new state when it reads it from
        // AppSettings.
        AppSettings.setFaceFrame(activity, isChecked);
        GaEvents.trackFaceFrame(AppController.getInstance().getTracker(activity), isChecked);
        panel.refreshFaceTracking();
    }
}
