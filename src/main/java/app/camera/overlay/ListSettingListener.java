/*
 * Stores an exposure value chosen in a dropdown; only a value that differs from the saved one is
 * recorded through GaEvents.trackExposure and passed to onExposureChanged on the ScreenPanel, if
 * one was given.
 */
package app.camera.overlay;

import android.app.Activity;

import app.analytics.GaEvents;
import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

class ListSettingListener implements DropdownSettingItem.OptionSelectListener {
    final Activity activity;
    final ScreenPanel callback;

    ListSettingListener(SettingsMenuBuilder owner, Activity activity, ScreenPanel callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public boolean onSelect(int selection) {
        if (AppSettings.getExposureValue(activity) != selection) {
            AppSettings.setExposureValue(activity, selection);
            GaEvents.trackExposure(AppController.getInstance().getTracker(activity), selection);
            if (callback != null) {
                callback.onExposureChanged();
            }
        }
        // Always reports the option as accepted, even when the value was already stored.
        return true;
    }
}
