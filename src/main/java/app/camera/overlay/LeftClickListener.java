/*
 * Moves the midpoint handle left by one nudge step when tapped.
 */
package app.camera.overlay;

import android.view.View;

class LeftClickListener implements View.OnClickListener {
    final MidpointController owner;

    LeftClickListener(MidpointController controller) {
        owner = controller;
    }

    @Override
    public void onClick(View view) {
        // The step is 0.05 of the shorter drag-area side, clamped at the left edge.
        MidpointController.nudgeLeft(owner);
    }
}
