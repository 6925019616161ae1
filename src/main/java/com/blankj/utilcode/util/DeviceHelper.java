package com.blankj.utilcode.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.List;
import java.util.Locale;

/**
 * The project's own device helpers: display metrics, free storage, screen brightness, camera
 * preview sizing and face detection start, the dock direction codes for a target off the guide
 * frame, time text, titles and string ids by name.
 */
public final class DeviceHelper {

    private DeviceHelper() {
    }

    /** The intent that opens the photo album. */
    public static Intent getPhotoAlbumIntent(Activity activity) {
        return new Intent().setClassName(activity, "com.galnovio.wonderfie.photo.gui.PhotoActivity");
    }

    /** The full display size in pixels. */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /** Free bytes on the shared storage. */
    public static long getExternalAvailableSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    /** The app's string id by name, 0 when there is none. */
    public static int getStringIdByName(String name) {
        Context app = AppHelper.getApp();
        return app.getResources().getIdentifier(name, "string", app.getPackageName());
    }

    /** An anti-aliased stroke paint. */
    public static Paint newStrokePaint(int color, int strokeWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    public static boolean isAutoBrightnessEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    /** True when the activity is the root of its task, so leaving it leaves the app. */
    public static boolean isTaskRoot(Activity activity) {
        return activity.isTaskRoot();
    }

    /** As {@link #getDirectionCode}, for a camera that is never mirrored: the facing is not looked at. */
    public static byte getOppositeGimbalDirectionCode(RectF target, RectF guide, int rotation, int facing) {
        return quadrant(target, guide, rotation, false);
    }

    /**
     * Sets the preview size (restarting the preview) and, with a listener, starts face detection
     * where the camera supports it.
     */
    public static void setPreviewSizeAndStartFaceDetection(Camera camera, int width, int height, Camera.FaceDetectionListener listener) {
        camera.stopPreview();
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(width, height);
        camera.setParameters(params);
        camera.startPreview();
        if (listener != null && params.getMaxNumDetectedFaces() > 0) {
            camera.setFaceDetectionListener(listener);
            try {
                camera.startFaceDetection();
            } catch (RuntimeException alreadyRunning) {
                // detection was already on
            }
        }
    }

    /** Automatic brightness on. */
    public static void enableAutoBrightness(Context context) {
        putSystem(context, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    /** Automatic brightness off. */
    public static void disableAutoBrightness(Context context) {
        putSystem(context, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /**
     * The dock direction code for a target off the guide frame, from the quadrant of the target's
     * centre: 37 right-up, 38 right-down, 39 left-down, 40 left-up for rotations 0 and 90; 180 and
     * 270 turn them over; the back camera (facing 0) swaps 37/39 and 38/40. 0 on an axis.
     */
    public static byte getDirectionCode(RectF target, RectF guide, int rotation, int facing) {
        return quadrant(target, guide, rotation, facing == 0);
    }

    private static byte quadrant(RectF target, RectF guide, int rotation, boolean swap) {
        float x = target.centerX() - guide.centerX();
        float y = target.centerY() - guide.centerY();
        if (x == 0 || y == 0 || (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270)) {
            return 0;
        }
        int code = x > 0 ? (y < 0 ? 37 : 38) : (y > 0 ? 39 : 40);
        if (rotation == 180 || rotation == 270) {
            code = code <= 38 ? code + 2 : code - 2;
        }
        if (swap) {
            code = code <= 38 ? code + 2 : code - 2;
        }
        return (byte) code;
    }

    /** The screen brightness, 0..255. */
    public static int getBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    /** Sets the screen brightness, 0..255. */
    public static void setBrightness(Context context, int brightness) {
        putSystem(context, Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    private static void putSystem(Context context, String name, int value) {
        ContentResolver resolver = context.getContentResolver();
        try {
            Settings.System.putInt(resolver, name, value);
        } catch (SecurityException notAllowed) {
            // the user has not let the app change system settings
        }
    }

    /** "mm:ss", or "h:mm:ss" from an hour on; with millis ".SSS" is added. */
    public static String formatDuration(long ms, boolean millis) {
        long s = ms / 1000;
        String text = s >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
        return millis ? text + String.format(Locale.US, ".%03d", ms % 1000) : text;
    }

    /** Megapixels of the largest picture of the back camera, 0 without one. */
    public static float getBackCameraMegapixels() {
        return megapixels(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /** Megapixels of the largest picture of the front camera, 0 without one. */
    public static float getFrontCameraMegapixels() {
        return megapixels(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static float megapixels(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing != facing) {
                continue;
            }
            Camera camera = Camera.open(id);
            try {
                long max = 0;
                List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
                if (sizes != null) {
                    for (Camera.Size size : sizes) {
                        max = Math.max(max, (long) size.width * size.height);
                    }
                }
                return max / 1000000f;
            } finally {
                camera.release();
            }
        }
        return 0f;
    }

    /** The title of a panorama mode: string "panorama_mode_&lt;mode&gt;", else the app's name. */
    public static String getPanoramaModeTitle(Context context, int mode) {
        int id = context.getResources().getIdentifier("panorama_mode_" + mode, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
