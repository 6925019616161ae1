/*
 * Loads OpenCV and keeps minSize in the constructor. detect turns RGBA frames to BGR, keeps pixels
 * with Cr 133 to 173 and Cb 77 to 127 at any brightness, and returns the bounding box of each
 * outer contour whose sides both reach minSize.
 */
package com.torrodor.camera.host;

import android.content.Context;

import com.galnovio.objectdetect.HandDetect;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native hand detector behind com.galnovio.objectdetect.HandDetect: skin-coloured
 * regions (YCrCb range) of at least minSize pixels across, found as outer contours with OpenCV.
 */
@Implements(HandDetect.class)
public class ShadowHandDetect {
    private int minSize;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__(Context context, int width, int height, int minSize) {
        OpenCvNatives.load();
        this.minSize = minSize;
    }

    @Implementation
    protected void detect(Mat frame, MatOfRect hands) {
        // RGBA frames, or the BGR frames GestureController makes from NV21
        Mat bgr = frame;
        if (frame.channels() == 4) {
            bgr = new Mat();
            Imgproc.cvtColor(frame, bgr, Imgproc.COLOR_RGBA2BGR);
        }
        Mat ycrcb = new Mat();
        Imgproc.cvtColor(bgr, ycrcb, Imgproc.COLOR_BGR2YCrCb);
        Mat mask = new Mat();
        Core.inRange(ycrcb, new Scalar(0, 133, 77), new Scalar(255, 173, 127), mask);
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(mask, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        List<Rect> found = new ArrayList<>();
        for (MatOfPoint contour : contours) {
            Rect r = Imgproc.boundingRect(contour);
            if (r.width >= minSize && r.height >= minSize) {
                found.add(r);
            }
        }
        hands.fromList(found);
    }

    @Implementation
    protected void release() {
    }
}
