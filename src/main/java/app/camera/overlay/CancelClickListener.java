/*
 * Forwards a cancel tap to the midpoint controller's listener without saving anything.
 */
package app.camera.overlay;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final MidpointController owner;

    CancelClickListener(MidpointController controller) {
        owner = controller;
    }

    @Override
    public void onClick(View view) {
        // A null listener makes the tap a no-op.
        if (owner.listener != null) owner.listener.onCancel();
    }
}
