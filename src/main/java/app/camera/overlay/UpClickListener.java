/*
 * Moves the midpoint handle up by one nudge step when tapped.
 */
package app.camera.overlay;

import android.view.View;

class UpClickListener implements View.OnClickListener {
    final MidpointController owner;

    UpClickListener(MidpointController controller) {
        owner = controller;
    }

    @Override
    public void onClick(View view) {
        // Up lowers y by 0.05 of the shorter side, clamped at the top edge.
        MidpointController.nudgeUp(owner);
    }
}
