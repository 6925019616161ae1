package app.camera.overlay;

import android.view.View;

/**
 * Rebuilds the manual options strip when its scroll view changes width, so the padding and the
 * scroll to the selected option follow the new size.
 */
class ScrollLayoutChangeListener implements View.OnLayoutChangeListener {
    final ManualControls owner;

    ScrollLayoutChangeListener(ManualControls controls) {
        owner = controls;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft && v.getVisibility() == View.VISIBLE) {
            owner.refreshOptions();
        }
    }
}
