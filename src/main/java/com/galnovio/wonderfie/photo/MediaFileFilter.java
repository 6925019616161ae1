package com.galnovio.wonderfie.photo;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts the picture files of a folder (png, jpg, jpeg); folders and other files are left out.
 */
public class MediaFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        return file.isFile() && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"));
    }
}
