/*
 * Saves a picture quality picked from a dropdown, using the Front setting when
 * owner.cameraParams.isEnabled() is true and the plain one otherwise, then records the value
 * through GaEvents and notifies the ScreenPanel.
 */
package app.camera.overlay;

import android.app.Activity;

import app.analytics.GaEvents;
import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

class ModeSettingListener implements DropdownSettingItem.OptionSelectListener {
    final SettingsMenuBuilder owner;
    final Activity activity;
    final ScreenPanel callback;

    ModeSettingListener(SettingsMenuBuilder owner, Activity activity, ScreenPanel callback){
        this.owner = owner;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public boolean onSelect(int selection) {
        // Each side of the OR checks the same setting that the branch below writes, so reselecting
        // the stored value (stored 1, selection 1) skips the save, the tracking event and the
        // callback.
        if(owner.cameraParams.isEnabled() && AppSettings.getPictureQualityFront(activity) != selection
                || !owner.cameraParams.isEnabled() && AppSettings.getPictureQuality(activity) != selection){
            if(owner.cameraParams.isEnabled()){
                AppSettings.setPictureQualityFront(activity, selection);
            }else{
                AppSettings.setPictureQuality(activity, selection);
            }
            GaEvents.trackPicQuality(AppController.getInstance().getTracker(activity), selection);
            if(callback != null){
                callback.onPictureQualityChanged();
            }
        }
        // Returns true even when nothing changed, so the popup still takes the choice and closes.
        return true;
    }
}
