/*
 * Switches the manual controls to mode 1 when its preset button is tapped.
 */
package app.camera.overlay;

import android.view.View;

class PresetOneClickListener implements View.OnClickListener {
    final ManualControls owner;

    PresetOneClickListener(ManualControls controls) {
        owner = controls;
    }

    @Override
    public void onClick(View view) {
        // The mode number is fixed. Every tap passes 1.
        ManualControls.setMode(owner, 1);
    }
}
