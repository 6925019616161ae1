package common.app.base.util;

import com.galnovio.wonderfie.log2.Log;

/**
 * Info lines of a label and a value, written through the app log under the caller's class.
 */
public final class Logs {

    private Logs() {
    }

    public static void i(String label, Object value, Class<?> clazz) {
        Log.logInfo(clazz, label + value);
    }
}
