package com.blankj.utilcode.util;

import java.io.File;

/**
 * The project's own file helper.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /** Makes the parent folders of a file path; true when the file can be written there. */
    public static boolean createOrExistsParentDir(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }
        File file = new File(filePath);
        File parent = file.getAbsoluteFile().getParentFile();
        return !file.isDirectory() && parent != null && (parent.isDirectory() || parent.mkdirs());
    }
}
