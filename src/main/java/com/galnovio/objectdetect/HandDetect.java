package com.galnovio.objectdetect;

import android.content.Context;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

/**
 * Hand detector of the native objectdetect library: finds hands of at least minSize pixels in
 * RGBA frames of the size it was made for.
 */
public class HandDetect {
    static {
        System.loadLibrary("objectdetect");
    }

    private long nativeHandle;

    public HandDetect(Context context, int width, int height, int minSize) {
        nativeHandle = nativeCreate(context.getFilesDir().getAbsolutePath(), width, height, minSize);
    }

    public void detect(Mat rgba, MatOfRect hands) {
        nativeDetect(nativeHandle, rgba.nativeObj, hands.nativeObj);
    }

    public void release() {
        nativeRelease(nativeHandle);
        nativeHandle = 0;
    }

    private static native long nativeCreate(String dataDir, int width, int height, int minSize);

    private static native void nativeDetect(long handle, long rgbaAddr, long handsAddr);

    private static native void nativeRelease(long handle);
}
