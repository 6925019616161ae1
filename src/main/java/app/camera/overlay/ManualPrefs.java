/*
 * Stores manual camera settings in the private preferences file "GwManualOption". Exposure, ISO
 * and white balance are kept per camera id under keys made of a prefix plus the id, and "switch"
 * is one flag shared by all cameras. Defaults are exposure 0, ISO and white balance "auto", and
 * the switch off. Writes use apply(), so the new values can be read at once while the disk write
 * runs in the background.
 */
package app.camera.overlay;

import android.content.Context;

public class ManualPrefs {
    /**
     * Example: prefKey("iso_", 1) gives "iso_1"; there is no separator, so ids stay distinct only
     * as plain integers.
     */
    private static String prefKey(String prefix, int id) {
        return prefix + id;
    }

    public static int getExposure(Context ctx, int id) {
        return ctx.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE).getInt(prefKey("exposure_", id), 0);
    }

    public static String getIso(Context ctx, int id) {
        return ctx.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE).getString(prefKey("iso_", id), "auto");
    }

    public static String getWhiteBalance(Context ctx, int id) {
        return ctx.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE).getString(prefKey("white_balance_", id), "auto");
    }

    /**
     * A single flag for all cameras, unlike the per-id settings.
     */
    public static boolean isManualEnabled(Context ctx) {
        return ctx.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE).getBoolean("switch", false);
    }

    public static void saveExposure(Context ctx, int id, int value) {
        ctx.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE)
                .edit()
                .putInt(prefKey("exposure_", id), value)
                .apply();
    }

    public static void saveIso(Context ctx, int id, String value) {
        ctx.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE)
                .edit()
                .putString(prefKey("iso_", id), value)
                .apply();
    }

    public static void setManualEnabled(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("switch", enabled)
                .apply();
    }

    public static void saveWhiteBalance(Context ctx, int id, String value) {
        ctx.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE)
                .edit()
                .putString(prefKey("white_balance_", id), value)
                .apply();
    }
}
