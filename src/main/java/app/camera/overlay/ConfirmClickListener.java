/*
 * Confirms the midpoint: it saves the handle position first, then notifies the listener.
 */
package app.camera.overlay;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
    final MidpointController owner;

    ConfirmClickListener(MidpointController controller) {
        owner = controller;
    }

    @Override
    public void onClick(View view) {
        // Saving comes before onConfirm, so the listener always sees stored values.
        owner.saveMidpoint();
        if (owner.listener != null) owner.listener.onConfirm();
    }
}
