/*
 * Loads OpenCV and the cascade file in the constructor and keeps minSize as the smallest face side
 * searched; detect greys and equalises each frame, whether RGBA or BGR, then fills faces.
 */
package com.torrodor.camera.host;

import android.content.Context;

import com.galnovio.objectdetect.FaceDetect;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native face detector behind com.galnovio.objectdetect.FaceDetect: OpenCV's
 * cascade classifier (frontal-face Haar cascade) over the frame it is given.
 */
@Implements(FaceDetect.class)
public class ShadowFaceDetect {
    private CascadeClassifier classifier;
    private int minSize;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__(Context context, int width, int height, int minSize) {
        OpenCvNatives.load();
        this.minSize = minSize;
        classifier = new CascadeClassifier(OpenCvNatives.resourceFile("haarcascade_frontalface_alt2.xml").getPath());
    }

    @Implementation
    protected void detect(Mat frame, MatOfRect faces) {
        Mat gray = new Mat();
        Imgproc.cvtColor(frame, gray, frame.channels() == 4 ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_BGR2GRAY);
        Imgproc.equalizeHist(gray, gray);
        classifier.detectMultiScale(gray, faces, 1.1, 3, 0, new Size(minSize, minSize), new Size());
        gray.release();
    }

    @Implementation
    protected void release() {
        classifier = null;
    }
}
