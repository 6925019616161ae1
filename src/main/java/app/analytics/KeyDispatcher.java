/*
 * Maps raw key codes to KeyActionListener callbacks and drops any key arriving within 500 ms of
 * the previous accepted one; lastDispatchTime is static, so this window is shared by all callers.
 * isHandledKey tests a code against the same set the switch covers.
 */
package app.analytics;

import android.view.KeyEvent;

public class KeyDispatcher {

    public interface KeyActionListener {
        void onPreviousKey();

        void onSelectKey();

        void onEnterKey();

        void onCancelKey();

        void onVolumeUp();

        void onVolumeDown();
    }

    /**
     * Must list the same codes the switch in dispatchKey handles.
     */
    private static int[] handledKeyCodes = new int[] {
            10, 11, 12, 13, 14, 15,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN
    };

    private static long lastDispatchTime;
    // Keys arriving within 500 ms of the previous dispatch are ignored
    public static void dispatchKey(int keyCode, KeyActionListener listener) {
        long timeGap = System.currentTimeMillis() - lastDispatchTime;
        // Keys at 0 ms and 400 ms: the second is dropped; one at 600 ms is accepted. A dropped key
        // does not restart the window.
        if (timeGap > 500) {
            if (listener != null) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        listener.onVolumeUp();
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        listener.onVolumeDown();
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                        listener.onEnterKey();
                        break;
                    case 10:
                        listener.onCancelKey();
                        break;
                    case 11:
                    case 12:
                        listener.onPreviousKey();
                        break;
                    case 13:
                        listener.onEnterKey();
                        break;
                    case 14:
                        listener.onSelectKey();
                        break;
                    case 15:
                        listener.onVolumeUp();
                        break;
                }
            }
            // Recorded even when listener is null or the code has no case, so such keys also open
            // a new 500 ms window.
            lastDispatchTime = System.currentTimeMillis();
        }
    }

    public static boolean isHandledKey(int keyCode) {
        for (int code : handledKeyCodes) {
            if (code == keyCode) {
                return true;
            }
        }
        return false;
    }
}
