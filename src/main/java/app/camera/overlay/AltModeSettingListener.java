/*
 * Saves a video quality picked from a dropdown, using the Front setting when
 * owner.cameraParams.isEnabled() is true and the plain one otherwise, then records the value
 * through GaEvents and notifies the ScreenPanel.
 */
package app.camera.overlay;

import android.app.Activity;

import app.analytics.GaEvents;
import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

class AltModeSettingListener implements DropdownSettingItem.OptionSelectListener {
    final SettingsMenuBuilder owner;
    final Activity activity;
    final ScreenPanel callback;

    AltModeSettingListener(SettingsMenuBuilder owner, Activity activity, ScreenPanel callback){
        this.owner = owner;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public boolean onSelect(int selection) {
        // Each side of the OR checks the same setting that the branch below writes, so picking the
        // value already stored (stored 2, selection 2) skips the save, the tracking event and the
        // callback.
        if(owner.cameraParams.isEnabled() && AppSettings.getVideoQualityFront(activity) != selection
                || !owner.cameraParams.isEnabled() && AppSettings.getVideoQuality(activity) != selection){
            if(owner.cameraParams.isEnabled()){
                AppSettings.setVideoQualityFront(activity, selection);
            }else{
                AppSettings.setVideoQuality(activity, selection);
            }
            GaEvents.trackVideoQuality(AppController.getInstance().getTracker(activity), selection);
            if(callback != null){
                callback.onVideoQualityChanged();
            }
        }
        // Returns true even when nothing changed, so the popup still takes the choice and closes.
        return true;
    }
}
