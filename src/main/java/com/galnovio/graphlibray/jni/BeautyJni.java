/*
 * Java side of the native beauty and body-shaping routines. The bitmap helpers convert the input
 * to an OpenCV Mat, pass Mat native addresses to a native method that fills an empty output Mat,
 * size a new ARGB_8888 bitmap from that output, and release both Mats. The remaining native
 * methods take Mat addresses directly, so their callers create and release those Mats themselves.
 */
package com.galnovio.graphlibray.jni;

import android.graphics.Bitmap;

import com.galnovio.graphlibray.effect.FilterType;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class BeautyJni extends NativeBase {
    private Mat cachedMat;

    public BeautyJni() {

    }

    /**
     * Takes native Mat addresses; filter is the FilterType ordinal that applyFilter picks.
     */
    public native void dealFilter(long inputImage,long resultImg , int
            whiteValue,int smoothValue,int saturationValue,int contrastValue,int filter);

    /**
     * Replaces any cached Mat, releasing the old one first so its native buffer is freed.
     */
    public void loadBitmap(Bitmap bitmap) {
        if (cachedMat != null) {
            cachedMat.release();
        }
        cachedMat = new Mat();
        Utils.bitmapToMat(bitmap, cachedMat, false);
    }

    /**
     * A null filterType maps to 0, the ordinal of Original; the output is copied back with
     * premultiplied alpha, unlike autoBeautify.
     */
    public Bitmap applyFilter(Bitmap input, int whiten, int smooth, int satu, int contrast, FilterType filterType){
        Mat inMat=new Mat();
        Utils.bitmapToMat(input, inMat, false);
        Mat out=new Mat();
        int filter = 0;
        if (filterType != null) {
            filter = filterType.ordinal();
        }
        dealFilter(inMat.nativeObj,out.nativeObj, whiten, smooth, satu,
                contrast, filter);
        // The bitmap is sized from the output Mat, so the native call decides the result
        // dimensions.
        Bitmap bitmap = Bitmap.createBitmap(out.cols(),
                out.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(out,bitmap,true);
        out.release();
        inMat.release();
        return bitmap;
    }

    public Bitmap autoBeautify(Bitmap source, int smooth, int phiten, int sharpen, int fslimming,
                               int eslimming){
        Mat inMat=new Mat();
        Utils.bitmapToMat(source, inMat, false);
        Mat out=new Mat();
        // Arguments go by position: smooth, phiten, sharpen, fslimming and eslimming fill
        // beautyLevel, whiteLevel, bigEyeLevel, slimFaceLevel and shortenFaceLevel, in that order.
        dealAuto(inMat.nativeObj, out.nativeObj, smooth, phiten, sharpen, fslimming, eslimming);

        Bitmap bitmap = Bitmap.createBitmap(out.cols(),
                out.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(out,bitmap,false);
        out.release();
        inMat.release();
        return bitmap;
    }

    public native void setDealType(int detecttype);

    public native void enlarger(long mIntputImage,long dst, int faceX, int faceY,
                                   int faceWidth);

    public native boolean detectFace(long matImage, String cascadeName);

    public native void slimming(long mIntputImage, long dst, int value, int
            faceLeft,int faceRight,int faceWidth ,int faceHeight);

    public native void dealAuto(long iputImage, long result, int beautyLevel, int whiteLevel, int
            bigEyeLevel, int
            slimFaceLevel, int shortenFaceLevel);

    public native void beautySkin(
            long iputImage, long result, int beautyLevel,int whiteLevel,int sharpenLevel);

    public native void acne(long mIntputImage, int faceLeft,int faceWidth ,int faceHeight);


    public native void commitFeatureTmp();
    public native void resetFeatureTmp();
    public native void setFeatureTmp(float[] ults);
    public native float[] getFeatureTmp();

    //------------------------------------美型----------------------------------
    public native void heighten(long inputImage, long resultImage, int heightenLevel, int proportion, int headHeight ,boolean mirror);
    public native void releaseHeighten();
    public native void breast(long inputImage, long resultImage, int bigLower, int biggerUpper, int easyLeft, int easyRight, int proportionUperLeft, int proportionLowerLeft,int proportionHeightRight);
}
