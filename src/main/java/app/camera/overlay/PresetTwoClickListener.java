/*
 * Switches the manual controls to mode 2 when its preset button is tapped.
 */
package app.camera.overlay;

import android.view.View;

class PresetTwoClickListener implements View.OnClickListener {
    final ManualControls owner;

    PresetTwoClickListener(ManualControls controls) {
        owner = controls;
    }

    @Override
    public void onClick(View view) {
        // The mode number is fixed. Every tap passes 2.
        ManualControls.setMode(owner, 2);
    }
}
