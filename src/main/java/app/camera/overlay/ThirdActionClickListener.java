/*
 * Turns off manual mode on the manual controls when the third action button is tapped.
 */
package app.camera.overlay;

import android.view.View;

class ThirdActionClickListener implements View.OnClickListener {
    final ManualControls owner;

    ThirdActionClickListener(ManualControls controls) {
        owner = controls;
    }

    @Override
    public void onClick(View view) {
        // Each tap hands the owner to the static disableManual helper.
        ManualControls.disableManual(owner);
    }
}
