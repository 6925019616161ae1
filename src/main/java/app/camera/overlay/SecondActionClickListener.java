/*
 * Closes the manual controls when the second action button is tapped.
 */
package app.camera.overlay;

import android.view.View;

class SecondActionClickListener implements View.OnClickListener {
    final ManualControls owner;

    SecondActionClickListener(ManualControls controls) {
        owner = controls;
    }

    @Override
    public void onClick(View view) {
        // Each tap calls close. Nothing else is checked.
        owner.close();
    }
}
