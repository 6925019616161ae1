/*
 * Minimizes the manual controls when the first action button is tapped.
 */
package app.camera.overlay;

import android.view.View;

class FirstActionClickListener implements View.OnClickListener {
    final ManualControls owner;

    FirstActionClickListener(ManualControls controls) {
        owner = controls;
    }

    @Override
    public void onClick(View view) {
        // No state is checked here. Each tap calls minimize.
        owner.minimize();
    }
}
