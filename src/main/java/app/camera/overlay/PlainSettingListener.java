/*
 * Stores the remote countdown chosen in a dropdown; only a value that differs from the saved one
 * is recorded through GaEvents.trackRemoteCountdown and passed to onRemoteCountdownChanged on the
 * ScreenPanel, if one was given.
 */
package app.camera.overlay;

import android.app.Activity;

import app.analytics.GaEvents;
import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

class PlainSettingListener implements DropdownSettingItem.OptionSelectListener {
    final Activity activity;
    final ScreenPanel callback;

    PlainSettingListener(SettingsMenuBuilder owner, Activity activity, ScreenPanel callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public boolean onSelect(int selection) {
        if (AppSettings.getCountDownSecRemote(activity) != selection) {
            AppSettings.setCountDownSecRemote(activity, selection);
            GaEvents.trackRemoteCountdown(AppController.getInstance().getTracker(activity), selection);
            if (callback != null) {
                callback.onRemoteCountdownChanged();
            }
        }
        // Always reports the option as accepted, even when unchanged.
        return true;
    }
}
