package com.torrodor.camera.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

/**
 * Test host helper: loads the natives of OpenCV's Java package (org.openpnp:opencv) once per class
 * loader, and copies a test resource to a file for the OpenCV calls that read paths (a resource
 * kept gzipped, name.gz, is unpacked).
 */
public final class OpenCvNatives {
    private static boolean loaded;

    private OpenCvNatives() {
    }

    public static synchronized void load() {
        if (!loaded) {
            nu.pattern.OpenCV.loadLocally();
            loaded = true;
        }
    }

    public static File resourceFile(String name) {
        InputStream packed = OpenCvNatives.class.getResourceAsStream("/camera/" + name + ".gz");
        try (InputStream in = packed != null ? new GZIPInputStream(packed) : OpenCvNatives.class.getResourceAsStream("/camera/" + name)) {
            File file = File.createTempFile("opencv", "-" + name);
            file.deleteOnExit();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
