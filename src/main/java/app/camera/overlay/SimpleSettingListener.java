/*
 * Stores the tracking speed chosen in a dropdown and calls onTrackingSpeedChanged on the
 * ScreenPanel, if given, only when it differs from the saved value; no analytics event is sent.
 */
package app.camera.overlay;

import android.app.Activity;

import com.torrodor.lib.AppSettings;

class SimpleSettingListener implements DropdownSettingItem.OptionSelectListener {
    final Activity activity;
    final ScreenPanel callback;

    SimpleSettingListener(SettingsMenuBuilder owner, Activity activity, ScreenPanel callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public boolean onSelect(int selection) {
        if (AppSettings.getTrackingSpeed(activity) != selection) {
            AppSettings.setTrackingSpeed(activity, selection);
            if (callback != null) {
                callback.onTrackingSpeedChanged();
            }
        }
        // Always reports the option as accepted, even when unchanged.
        return true;
    }
}
