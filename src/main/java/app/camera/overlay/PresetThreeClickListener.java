/*
 * Switches the manual controls to mode 3 when its preset button is tapped.
 */
package app.camera.overlay;

import android.view.View;

class PresetThreeClickListener implements View.OnClickListener {
    final ManualControls owner;

    PresetThreeClickListener(ManualControls controls) {
        owner = controls;
    }

    @Override
    public void onClick(View view) {
        // Each tap passes the same fixed mode value, 3.
        ManualControls.setMode(owner, 3);
    }
}
