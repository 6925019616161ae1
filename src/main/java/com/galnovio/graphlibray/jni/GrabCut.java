/*
 * Drives native GrabCut segmentation, edge drawing, curve updates and matting from bitmaps. Native
 * code holds per-image state that initGrabCut sets up and hvRelease frees, while this class keeps
 * the working mask in maskMat. initMask, loadMask, initWithMask and refineCut each provide a mask,
 * creating one when missing; iterate does not, so it needs a mask already in place.
 */
package com.galnovio.graphlibray.jni;

import android.graphics.Bitmap;

import com.galnovio.wonderfie.image.BitmapUtils;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

public class GrabCut extends NativeBase {
    private native void hvGrabCutInit(long src);
    private native void hvGrabCutInitMask(long src, long mask, int type);
    public native void hvRelease();
    private native boolean hvGenMask(long src, long mask, int type);
    private native void hvGrabCut(long src, long mask);
    private native void hvUpdateByCurve(long src, long curve, int channel);
    private native void hvMatting(long src, long trimap, long dst, int x, int y, String filename, int rotation);
    private native void hvGenDash(long src,long des);

    /**
     * Shared working mask: created lazily, replaced by loadMask, nulled by releaseMask, and handed
     * out as the same object by getMask.
     */
    private Mat maskMat;

    public void initGrabCut(Bitmap bitmap) {
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat, false);
        hvGrabCutInit(mat.nativeObj);
    }

    public void initMask(Bitmap bitmap, int maskType) {
        if (maskMat == null) {
            maskMat = new Mat();
        }
        // Only mask type 2 reads the bitmap; any other type passes -1 in place of a Mat address.
        long sourceMat = -1;
        Mat mat = null;
        if (maskType == 2) {
            mat = new Mat();
            Utils.bitmapToMat(bitmap, mat, false);
            sourceMat = mat.nativeObj;
        }
        hvGrabCutInitMask(sourceMat, maskMat.nativeObj, maskType);
        if (mat != null) {
            mat.release();
        }
    }

    public void releaseMask() {
        if (maskMat != null) {
            maskMat.release();
        }
        maskMat = null;
    }

    public Bitmap grabCut(Bitmap sourceBitmap) {
        Bitmap bitmap = null;
        if (sourceBitmap == null) {
            return null;
        }
        Mat sourceMat = new Mat();
        Utils.bitmapToMat(sourceBitmap, sourceMat, false);
        // Starts fully transparent, four-channel and the source's size, so any pixel the native
        // call does not write stays clear.
        Mat dstMat = new Mat(
                sourceMat.size(),
                CvType.CV_8UC4,
                new Scalar(0.0, 0.0, 0.0, 0.0));
        hvGenDash(sourceMat.nativeObj, dstMat.nativeObj);
        try {
            bitmap = Bitmap.createBitmap(dstMat.cols(), dstMat.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(dstMat, bitmap, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        sourceMat.release();
        dstMat.release();
        return bitmap;
    }

    public void loadMask(String maskPath) {
        if (maskMat != null) {
            maskMat.release();
        }
        maskMat = Imgcodecs.imread(maskPath, CvType.CV_8UC1);
    }

    public Bitmap refineCut(Bitmap sourceBitmap, int state) {
        Mat sourceMat = new Mat();
        Utils.bitmapToMat(sourceBitmap, sourceMat, false);
        if (maskMat == null) {
            // Builds the mask on first use, with state as its type.
            initMask(sourceBitmap, state);
        }
        boolean ret = hvGenMask(sourceMat.nativeObj, maskMat.nativeObj, state);
        if (!ret) {
            // When no mask is produced, the unchanged pixels are written back and null is
            // returned.
            Utils.matToBitmap(sourceMat, sourceBitmap, false);
            sourceMat.release();
            return null;
        }
        try {
            hvGrabCut(sourceMat.nativeObj, maskMat.nativeObj);
            // Writes the cut result into sourceBitmap itself, so the caller's bitmap is changed
            // and then returned.
            Utils.matToBitmap(sourceMat, sourceBitmap, true);
        } catch (Exception e) {
            e.printStackTrace();
            sourceMat.release();
            return null;
        }
        sourceMat.release();
        return sourceBitmap;
    }

    public Bitmap matting(Bitmap sourceBitmap, Bitmap maskBitmap, int ksize, int iteration, String triPartName) {
        Bitmap bitmap = null;
        Mat sourceMat = new Mat();
        Mat triPartMat = new Mat();
        Mat dstMat = new Mat();
        try {
            Utils.bitmapToMat(sourceBitmap, sourceMat, false);
            Utils.bitmapToMat(maskBitmap, triPartMat, false);
            // Rotation comes from the EXIF data of the file named triPartName and is passed on
            // with that name; ksize and iteration fill the parameters hvMatting calls x and y.
            int rotation = BitmapUtils.readExifRotation(triPartName);
            hvMatting(sourceMat.nativeObj, triPartMat.nativeObj, dstMat.nativeObj, ksize, iteration, triPartName, rotation);
            bitmap = Bitmap.createBitmap(dstMat.cols(), dstMat.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(dstMat, bitmap, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sourceMat.release();
            triPartMat.release();
            dstMat.release();
        }
        return bitmap;
    }

    public Bitmap updateByCurve(Bitmap dstBitmap, Bitmap curveBitmap, int channel) {
        Mat inputMat = new Mat();
        // Both bitmaps are read with un-premultiplied alpha, and the result is written back the
        // same way.
        Utils.bitmapToMat(dstBitmap, inputMat, true);
        Mat curveMat = new Mat();
        Utils.bitmapToMat(curveBitmap, curveMat, true);
        try {
            hvUpdateByCurve(inputMat.nativeObj, curveMat.nativeObj, channel);
            Utils.matToBitmap(inputMat, dstBitmap, true);
        } catch (Exception e) {
            e.printStackTrace();
            inputMat.release();
            curveMat.release();
            // dstBitmap is changed in place and returned, even when the native call throws.
            return dstBitmap;
        }

        inputMat.release();
        curveMat.release();

        return dstBitmap;
    }

    /**
     * Seeds the mask from strokes drawn on strokeBitmap (the picture's size, or 5 px larger on each
     * side) as the given type, the way refineCut does from the work bitmap.
     */
    public void initWithMask(Bitmap sourceBitmap, Bitmap strokeBitmap, int type) {
        // Creates the mask with the same type if none exists, so hvGenMask has a target.
        if (maskMat == null) {
            initMask(sourceBitmap, type);
        }
        Mat strokeMat = new Mat();
        Utils.bitmapToMat(strokeBitmap, strokeMat, false);
        hvGenMask(strokeMat.nativeObj, maskMat.nativeObj, type);
        strokeMat.release();
    }

    /**
     * Runs count more GrabCut passes on the current mask; the strokes on sourceBitmap are used up.
     */
    public void iterate(Bitmap sourceBitmap, int count) {
        Mat sourceMat = new Mat();
        Utils.bitmapToMat(sourceBitmap, sourceMat, false);
        // Each pass runs on the same Mat and mask; a count of zero or less runs none but still
        // copies the bitmap back.
        for (int i = 0; i < count; i++) {
            hvGrabCut(sourceMat.nativeObj, maskMat.nativeObj);
        }
        Utils.matToBitmap(sourceMat, sourceBitmap, true);
        sourceMat.release();
    }

    /**
     * Returns the live mask, not a copy; releaseMask or loadMask release it under the caller.
     */
    public Mat getMask() {
        return maskMat;
    }

}
