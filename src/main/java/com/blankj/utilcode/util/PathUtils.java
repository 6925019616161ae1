/*
 * Turns platform and app storage directories into absolute path strings through one helper. That
 * helper maps a missing directory to "" instead of null.
 */
package com.blankj.utilcode.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The project's own storage paths (no trailing separator; "" where the storage is absent).
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * Where a directory is null, for example external storage that is not available, the result is
     * "".
     */
    private static String path(File f) {
        return f == null ? "" : f.getAbsolutePath();
    }

    /** The shared storage root. */
    public static String getExternalStoragePath() {
        return path(Environment.getExternalStorageDirectory());
    }

    /**
     * This is the public DCIM folder on shared storage.
     */
    public static String getExternalDcimPath() {
        return path(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
    }

    /**
     * This is null, and so "", when the app's external storage is not available.
     */
    public static String getExternalAppCachePath() {
        return path(AppHelper.getApp().getExternalCacheDir());
    }

    /**
     * This is the app's private cache directory on internal storage.
     */
    public static String getInternalAppCachePath() {
        return path(AppHelper.getApp().getCacheDir());
    }

    /**
     * These are the app's private files on internal storage.
     */
    public static String getInternalAppFilesPath() {
        Context app = AppHelper.getApp();
        return path(app.getFilesDir());
    }
}
