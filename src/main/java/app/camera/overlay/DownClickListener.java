/*
 * Moves the midpoint handle down by one nudge step when tapped.
 */
package app.camera.overlay;

import android.view.View;

class DownClickListener implements View.OnClickListener {
    final MidpointController owner;

    DownClickListener(MidpointController controller) {
        owner = controller;
    }

    @Override
    public void onClick(View view) {
        // The step is 0.05 of the shorter drag-area side. The result is clamped inside the area.
        MidpointController.nudgeDown(owner);
    }
}
