package com.torrodor.camera.host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.IOException;
import java.io.OutputStream;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.CvType;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for YuvImage's native JPEG encoder, which this host lacks: an NV21 image is converted and
 * encoded with OpenCV at the asked quality, cut to the asked rectangle.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        if (image.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        OpenCvNatives.load();
        int w = image.getWidth();
        int h = image.getHeight();
        Mat yuv = new Mat(h * 3 / 2, w, CvType.CV_8UC1);
        yuv.put(0, 0, image.getYuvData());
        Mat bgr = new Mat();
        Imgproc.cvtColor(yuv, bgr, Imgproc.COLOR_YUV2BGR_NV21);
        Mat part = bgr.submat(rect.top, rect.bottom, rect.left, rect.right);
        MatOfByte jpeg = new MatOfByte();
        Imgcodecs.imencode(".jpg", part, jpeg, new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, quality));
        try {
            stream.write(jpeg.toArray());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
