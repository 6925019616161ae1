/*
 * Holds one source image as an OpenCV Mat and renders it through EffectBase with a chosen filter
 * code, returning a new ARGB_8888 bitmap on each call.
 */
package com.galnovio.graphlibray.effect;

import android.graphics.Bitmap;

import com.galnovio.graphlibray.jni.NativeBase;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class EffectProcessor extends NativeBase {
    private EffectBase effect;
    private Mat sourceMat;

    public EffectProcessor() {
        effect = new EffectBase();
    }

    /**
     * setSource must run first because sourceMat starts null; the result Mat is released after
     * copying, so the caller is left holding only the bitmap.
     */
    public Bitmap render(int filterType) {
        Mat resultMat = new Mat();
        effect.applyEffect(sourceMat.nativeObj, resultMat.nativeObj, filterType);
        Bitmap bitmap = Bitmap.createBitmap(resultMat.cols(), resultMat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(resultMat, bitmap, false);
        resultMat.release();
        return bitmap;
    }

    /**
     * Releases the previous source Mat before replacing it, so repeated calls do not pile up
     * native buffers.
     */
    public void setSource(Bitmap sourceBitmap) {
        if (sourceMat != null) {
            sourceMat.release();
        }
        sourceMat = new Mat();
        Utils.bitmapToMat(sourceBitmap, sourceMat, false);
    }
}
