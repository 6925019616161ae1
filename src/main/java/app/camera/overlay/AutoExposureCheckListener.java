/*
 * Saves an auto-exposure checkbox into the app's private shared preferences. The value is written
 * whenever the box is toggled.
 */
package app.camera.overlay;

import android.app.Activity;
import android.content.Context;
import android.widget.CompoundButton;

class AutoExposureCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Activity activity;

    /**
     * The settings menu builder argument is ignored. Only the activity is kept, so that its
     * private preferences can be reached.
     */
    AutoExposureCheckListener(SettingsMenuBuilder settingsMenuBuilder, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("SPkey_AudioRecord_AE", isChecked).apply();
    }
}
