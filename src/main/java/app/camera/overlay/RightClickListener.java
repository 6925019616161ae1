/*
 * Moves the midpoint handle right by one nudge step when tapped.
 */
package app.camera.overlay;

import android.view.View;

class RightClickListener implements View.OnClickListener {
    final MidpointController owner;

    RightClickListener(MidpointController controller) {
        owner = controller;
    }

    @Override
    public void onClick(View view) {
        // The step is 0.05 of the shorter drag-area side, clamped at the right edge.
        MidpointController.nudgeRight(owner);
    }
}
