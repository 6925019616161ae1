package com.android.camera.panorama;

import java.io.File;

/**
 * Stand-in for the legacy camera library's storage helper: generateFilepath(dir, title) is the JPEG path for a
 * picture titled title in dir (the folder is made when missing).
 */
public class StorageHelper {
    public static String generateFilepath(String dir, String title) {
        new File(dir).mkdirs();
        return dir + File.separator + title + ".jpg";
    }
}
