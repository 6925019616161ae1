/*
 * Runs horizontal smooth scrolls of the manual controls' scroll view on the handler's thread.
 */
package app.camera.overlay;

import android.os.Handler;
import android.os.Message;

class ScrollHandler extends Handler {
    final ManualControls owner;

    ScrollHandler(ManualControls controls) {
        owner = controls;
    }

    @Override
    public void handleMessage(Message message) {
        // Only message code 0 is handled. arg1 is the target x, and y is always 0.
        if (message.what == 0) owner.scrollView.smoothScrollTo(message.arg1, 0);
    }
}
