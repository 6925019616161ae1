/*
 * Writes the switch state to the ManualPrefs flag that ManualControls.updatePanel reads, then asks
 * the panel to refresh.
 */
package app.camera.overlay;

import android.app.Activity;
import android.widget.CompoundButton;

class ManualSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final Activity activity;
    final ScreenPanel panel;

    ManualSwitchListener(SettingsMenuBuilder builder, Activity activity, ScreenPanel panel) {
        this.activity = activity;
        this.panel = panel;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ManualPrefs.setManualEnabled(this.activity, isChecked);
        panel.refresh();
    }
}
