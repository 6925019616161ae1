/*
 * Handles a sensitivity pick from a dropdown. It saves the pick in the same preferences file and
 * key that AppSettings reads, logs it through GaEvents, and refreshes the panel.
 */
package app.camera.overlay;

import android.app.Activity;
import android.content.Context;

import app.analytics.GaEvents;
import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

class TrackingSensitivityListener implements DropdownSettingItem.OptionSelectListener {
    final Activity activity;
    final ScreenPanel panel;

    TrackingSensitivityListener(SettingsMenuBuilder builder, Activity activity, ScreenPanel panel) {
        this.activity = activity;
        this.panel = panel;
    }

    @Override
    public boolean onSelect(int selection) {
        // Picking the current value again skips the save, the logging and the refresh; onSelect
        // returns true either way.
        if (AppSettings.getVideoTrackingSensitivity(activity) != selection) {
            activity.getSharedPreferences("TorroDor", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("VideoTrackingSensitivity", selection)
                    .apply();
            GaEvents.trackVideoTrackingSensitivity(AppController.getInstance().getTracker(activity), selection);
            ScreenPanel screenPanel = panel;
            if (screenPanel != null) {
                screenPanel.refreshSensitivity();
            }
        }
        return true;
    }
}
