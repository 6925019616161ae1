/*
 * The preference is written before refreshTracking runs, and apply() updates the in-memory
 * preferences at once, so reads made during the refresh see the new value. The analytics call gets
 * its tracker from AppController.
 */
package app.camera.overlay;

import android.app.Activity;
import android.content.Context;
import android.widget.CompoundButton;

import app.analytics.GaEvents;
import com.torrodor.application.AppController;

/**
 * Stores the auto-tracking default in "TorroDor" prefs under "VideoTrackingAuto", logs the
 * event and refreshes the tracking view.
 */
class TrackingAutoListener implements CompoundButton.OnCheckedChangeListener {
    final Activity activity;
    final ScreenPanel panel;

    TrackingAutoListener(SettingsMenuBuilder builder, Activity activity, ScreenPanel panel) {
        this.activity = activity;
        this.panel = panel;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        activity.getSharedPreferences("TorroDor", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("VideoTrackingAuto", isChecked)
                .apply();
        GaEvents.trackVideoTrackingDefault(AppController.getInstance().getTracker(activity), isChecked);
        panel.refreshTracking();
    }
}
