package com.torrodor.camera.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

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

    /** The camera test frame (a face right of centre) as the NV21 preview data the camera delivers. */
    public static byte[] nv21Frame() {
        load();
        Mat bgr = Imgcodecs.imread(resourceFile("face_frame.jpg").getPath());
        Mat yuv = new Mat();
        Imgproc.cvtColor(bgr, yuv, Imgproc.COLOR_BGR2YUV_I420);
        byte[] i420 = new byte[(int) yuv.total()];
        yuv.get(0, 0, i420);
        return i420ToNv21(i420, bgr.cols() * bgr.rows());
    }

    /** I420 (Y, U, V planes) to NV21 (Y, then V and U interleaved). */
    static byte[] i420ToNv21(byte[] i420, int ySize) {
        int quarter = ySize / 4;
        byte[] nv21 = new byte[ySize * 3 / 2];
        System.arraycopy(i420, 0, nv21, 0, ySize);
        for (int k = 0; k < quarter; k++) {
            nv21[ySize + 2 * k] = i420[ySize + quarter + k];
            nv21[ySize + 2 * k + 1] = i420[ySize + k];
        }
        return nv21;
    }
}
