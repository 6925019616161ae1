/*
 * Turns both face tracking preferences on or off from a two-option dropdown, and tells the
 * ScreenPanel when the state changes.
 */
package app.camera.overlay;

import android.app.Activity;

import com.torrodor.camera.CameraView;

class CameraFlagListener implements DropdownSettingItem.OptionSelectListener {
    final Activity activity;
    final ScreenPanel callback;

    CameraFlagListener(SimpleSettingsMenu owner, Activity activity, ScreenPanel callback){
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public boolean onSelect(int selection) {
        // Only id 1 means on; any other id, e.g. 0, turns both preferences off.
        boolean isEnabled = selection == 1;
        // The change test reads isStickFaceTrackingEnabled, yet both the SwFaceTracking and
        // SwStickFaceTracking preferences are written.
        if(isEnabled != CameraView.isStickFaceTrackingEnabled(activity)){
            CameraView.setSwFaceTrackingPref(activity, isEnabled);
            CameraView.setSwStickFaceTrackingPref(activity, isEnabled);
            if(callback != null){
                callback.onFaceTrackingChanged();
            }
        }
        return true;
    }
}
