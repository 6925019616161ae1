package com.android.camera.panorama;

import java.io.File;

/**
 * Stand-in for the legacy camera library's storage helper: a(dir, title) is the JPEG path for a
 * picture titled title in dir (the folder is made when missing).
 */
public class f {
    public static String a(String dir, String title) {
        new File(dir).mkdirs();
        return dir + File.separator + title + ".jpg";
    }
}
