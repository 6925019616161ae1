package com.galnovio.tracker;

import org.opencv.core.Mat;

/**
 * KCF object tracker backed by native code.
 */
public class KCFTracker{

    /**
     * Address of the native tracker; it is 0 after release().
     */
    private long nativeHandle = 0;

    /**
     * Construct default KCFTracker Object.
     */
    public KCFTracker() {
        this.nativeHandle = nativeCreateObject();
    }

    /**
     * KCFTracker Initialization.
     *
     * @param image: selected frame.
     * @param roi: the selected rectangle to track.
     */

    public void initTracker(final Mat image,RectF roi){
        // HOG features are always enabled. The frame and the rectangle are passed by native
        // address.
        this.nativeInit(this.nativeHandle, image.nativeObj, roi.getHandle(), true);
    }

    /**
     * release resource.
     *
     */
    public void release(){
        // Frees the native tracker and zeroes the handle; no other method may be called
        // afterwards.
        this.nativeDestroyObject(this.nativeHandle);
        this.nativeHandle = 0;
    }

    /**
     * update next frame image
     *
     * @param  newImage: new frame image
     */
    public boolean update(final Mat newImage, RectF newRoi) {
        // Passes the new frame and newRoi by native address and returns the native result for this
        // frame.
        return this.nativeUpdate(this.nativeHandle, newImage.nativeObj, newRoi.getHandle());
    }

    private static native long nativeCreateObject();
    private static native void nativeDestroyObject(long addr);
    private static native void nativeInit(long self, long imgAddr, long roiAddr, boolean hogEnable);
    private static native boolean nativeUpdate(long self, long imageAddr, long newRoiAddr);
}
