/*
 * Filters out repeated clicks on one view using static state that every caller in the process
 * shares.
 */
package galnotra.velronor.com.gimbal_lib.viewUtils;

public class ClickFilter {
    private static long lastClickTime;
    private static int lastViewId = -1;

    /** Returns true if the same view was clicked again within 100 ms. */
    public static boolean isFastClick(int viewId) {
        boolean isFast;
        long now = System.currentTimeMillis();
        // A rejected click keeps the old timestamp, so clicks at 1000, 1050 and 1120 ms give
        // false, true, false.
        if (lastViewId == viewId && lastClickTime > 0 && (now - lastClickTime) < 100) {
            isFast = true;
        } else {
            isFast = false;
            lastClickTime = now;
            lastViewId = viewId;
        }
        return isFast;
    }
}
