/*
 * Switches both face tracking preferences from a two-option dropdown where id 1 means on, and
 * after a real change notifies the ScreenPanel and has SettingsMenuBuilder refresh the owner's
 * video quality item.
 */
package app.camera.overlay;

import android.app.Activity;

import com.torrodor.camera.CameraView;

class CameraFlagRefreshListener implements DropdownSettingItem.OptionSelectListener {
    final SettingsMenuBuilder owner;
    final Activity activity;
    final ScreenPanel callback;

    CameraFlagRefreshListener(SettingsMenuBuilder owner, Activity activity, ScreenPanel callback) {
        this.owner = owner;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public boolean onSelect(int selection) {
        boolean isEnabled = selection == 1;
        // The change is detected against isFaceTrackingEnabled, so reselecting the current state
        // writes nothing.
        if (isEnabled != CameraView.isFaceTrackingEnabled(activity)) {
            CameraView.setSwFaceTrackingPref(activity, isEnabled);
            CameraView.setSwStickFaceTrackingPref(activity, isEnabled);
            if (callback != null) {
                callback.onFaceTrackingChanged();
            }
            // Runs only after a real change, and only once both preferences have been written.
            SettingsMenuBuilder.refreshVideoQuality(owner, activity);
        }
        return true;
    }
}
