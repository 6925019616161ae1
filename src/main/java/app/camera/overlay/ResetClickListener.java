/*
 * Returns the midpoint handle to its default offsets when the reset button is tapped.
 */
package app.camera.overlay;

import android.view.View;

class ResetClickListener implements View.OnClickListener {
    final MidpointController owner;

    ResetClickListener(MidpointController controller) {
        owner = controller;
    }

    @Override
    public void onClick(View view) {
        // Only the current orientation's pair is reset. Nothing is saved.
        owner.reset();
    }
}
