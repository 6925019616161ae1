package com.galnovio.objectdetect;

import android.content.Context;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

/**
 * Face detector of the native objectdetect library: finds faces of at least minSize pixels in
 * RGBA frames of the size it was made for.
 */
public class FaceDetect {
    static {
        System.loadLibrary("objectdetect");
    }

    private long nativeHandle;

    public FaceDetect(Context context, int width, int height, int minSize) {
        nativeHandle = nativeCreate(context.getFilesDir().getAbsolutePath(), width, height, minSize);
    }

    public void detect(Mat rgba, MatOfRect faces) {
        nativeDetect(nativeHandle, rgba.nativeObj, faces.nativeObj);
    }

    public void release() {
        nativeRelease(nativeHandle);
        nativeHandle = 0;
    }

    private static native long nativeCreate(String dataDir, int width, int height, int minSize);

    private static native void nativeDetect(long handle, long rgbaAddr, long facesAddr);

    private static native void nativeRelease(long handle);
}
