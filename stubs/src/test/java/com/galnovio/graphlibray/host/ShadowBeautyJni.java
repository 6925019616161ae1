/*
 * Implements BeautyJni's methods for Robolectric tests using OpenCV through BeautyOps. Input and
 * result Mats are wrapped through borrowed native addresses, so the caller keeps ownership of
 * both. detectFace picks the largest frontal face found by a Haar cascade in cascadeDir, then
 * takes each eye hit in the face's upper half closest to a default spot, and stores the box and
 * eye centres in both the committed and pending buffers. dealAuto reads the face from pending to
 * place blemish smoothing, cheek pushes and eye bulges, while the set, get, commit and reset
 * methods move copies between the two buffers. heighten keeps a clone of its input until recompute
 * or releaseHeighten, and reset clears all static state between tests.
 */
package com.galnovio.graphlibray.host;

import com.galnovio.graphlibray.jni.BeautyJni;

import java.io.File;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for BeautyJni's natives (the app's own library, not in the tree) with plain work over
 * OpenCV (BeautyOps): colour filter and adjustments, beautify (whiten, smooth, sharpen, blemishes,
 * face slimming, eye enlarging), the tap and drag tools, body lengthening, face detection with the
 * Haar cascades the app copies into the folder it names (the face, then its eyes), and the feature buffer. As in a native
 * library, the detected face and the feature buffer are the library's (static) state.
 *
 * The arguments are read the way the app passes them: dealFilter gets the edit screen's brightness,
 * contrast, saturation and hue (0..255, 127 neutral); dealAuto gets whiten, smooth, blemish,
 * slimming and enlarge levels (0..100); heighten gets the crop rows and the added height.
 */
@Implements(BeautyJni.class)
public class ShadowBeautyJni {
    /** Feature buffer: the face box x, y, width, height and the eyes' centres once a face is found. */
    private static float[] committed = new float[0];
    private static float[] pending = new float[0];
    /** The picture heighten works on between recomputes (the native side keeps it). */
    private static Mat heightenSource;

    @Implementation
    protected void dealFilter(long inputImage, long resultImg, int lum, int contrast, int saturation, int hue, int filter) {
        Mat in = BeautyOps.borrow(inputImage);
        Mat adjusted = BeautyOps.apply(in, BeautyOps.adjustments(lum, contrast, saturation, hue));
        Mat out = BeautyOps.colourFilter(adjusted, filter, ShadowEffectBase.filterPath);
        out.copyTo(BeautyOps.borrow(resultImg));
        adjusted.release();
        out.release();
    }

    @Implementation
    protected void setDealType(int detectType) {
    }

    @Implementation
    protected boolean detectFace(long matImage, String cascadeDir) {
        Mat img = BeautyOps.borrow(matImage);
        CascadeClassifier classifier = new CascadeClassifier(new File(cascadeDir, "haarcascade_frontalface_alt2.xml").getPath());
        if (classifier.empty()) {
            return false;
        }
        Mat gray = new Mat();
        Imgproc.cvtColor(img, gray, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.equalizeHist(gray, gray);
        MatOfRect faces = new MatOfRect();
        int min = Math.min(img.cols(), img.rows()) / 10;
        classifier.detectMultiScale(gray, faces, 1.1, 3, 0, new Size(min, min), new Size());
        Rect largest = null;
        for (Rect r : faces.toArray()) {
            if (largest == null || r.area() > largest.area()) {
                largest = r;
            }
        }
        if (largest == null) {
            gray.release();
            return false;
        }
        // The eyes: the eye cascades over the face's upper half (each side's centre, or a default spot).
        Point left = eye(gray, largest, cascadeDir, "haarcascade_mcs_lefteye.xml", 0.3);
        Point right = eye(gray, largest, cascadeDir, "haarcascade_mcs_righteye.xml", 0.7);
        gray.release();
        committed = new float[]{largest.x, largest.y, largest.width, largest.height,
                (float) left.x, (float) left.y, (float) right.x, (float) right.y};
        pending = committed.clone();
        return true;
    }

    private static Point eye(Mat gray, Rect face, String dir, String cascade, double side) {
        Point guess = new Point(face.x + face.width * side, face.y + face.height * 0.4);
        CascadeClassifier classifier = new CascadeClassifier(new File(dir, cascade).getPath());
        if (classifier.empty()) {
            return guess;
        }
        Rect half = new Rect(face.x, face.y, face.width, face.height / 2);
        MatOfRect eyes = new MatOfRect();
        classifier.detectMultiScale(gray.submat(half), eyes, 1.1, 3, 0, new Size(face.width / 10, face.width / 10), new Size());
        Point best = guess;
        double bestDistance = Double.MAX_VALUE;
        for (Rect e : eyes.toArray()) {
            Point c = new Point(half.x + e.x + e.width / 2.0, half.y + e.y + e.height / 2.0);
            double d = Math.hypot(c.x - guess.x, c.y - guess.y);
            if (d < bestDistance) {
                best = c;
                bestDistance = d;
            }
        }
        return best;
    }

    private static Rect face() {
        return pending.length >= 4 ? new Rect((int) pending[0], (int) pending[1], (int) pending[2], (int) pending[3]) : null;
    }

    @Implementation
    protected void dealAuto(long input, long result, int whiten, int smooth, int blemish, int slimming, int enlarge) {
        Mat smoothed = BeautyOps.smooth(BeautyOps.borrow(input), smooth);
        Mat out = BeautyOps.whiten(smoothed, whiten);
        smoothed.release();
        Rect f = face();
        if (f != null) {
            BeautyOps.smoothRegion(out, f, blemish);
            if (slimming > 0) {
                int dx = (int) (f.width * 0.08 * slimming / 100) + 1;
                int cheekY = f.y + f.height * 7 / 10;
                BeautyOps.push(out, f.x + f.width / 6, cheekY, f.x + f.width / 6 + dx, cheekY, f.width / 3);
                BeautyOps.push(out, f.x + f.width * 5 / 6, cheekY, f.x + f.width * 5 / 6 - dx, cheekY, f.width / 3);
            }
            if (enlarge > 0) {
                boolean eyes = pending.length >= 8;
                int eyeY = f.y + f.height * 2 / 5;
                BeautyOps.bulge(out, eyes ? (int) pending[4] : f.x + f.width * 3 / 10, eyes ? (int) pending[5] : eyeY, f.width / 7, 0.3 * enlarge / 100);
                BeautyOps.bulge(out, eyes ? (int) pending[6] : f.x + f.width * 7 / 10, eyes ? (int) pending[7] : eyeY, f.width / 7, 0.3 * enlarge / 100);
            }
        }
        out.copyTo(BeautyOps.borrow(result));
        out.release();
    }

    @Implementation
    protected void beautySkin(long input, long result, int beautyLevel, int whiteLevel, int sharpenLevel) {
        Mat smoothed = BeautyOps.smooth(BeautyOps.borrow(input), beautyLevel);
        Mat white = BeautyOps.whiten(smoothed, whiteLevel);
        Mat out = BeautyOps.sharpen(white, sharpenLevel);
        out.copyTo(BeautyOps.borrow(result));
        smoothed.release();
        white.release();
        out.release();
    }

    @Implementation
    protected void enlarger(long input, long dst, int x, int y, int radius) {
        Mat out = BeautyOps.borrow(input).clone();
        BeautyOps.bulge(out, x, y, radius, 0.3);
        out.copyTo(BeautyOps.borrow(dst));
        out.release();
    }

    @Implementation
    protected void slimming(long input, long dst, int startX, int startY, int endX, int endY, int radius) {
        Mat out = BeautyOps.borrow(input).clone();
        BeautyOps.push(out, startX, startY, endX, endY, radius);
        out.copyTo(BeautyOps.borrow(dst));
        out.release();
    }

    @Implementation
    protected void acne(long image, int x, int y, int radius) {
        BeautyOps.acne(BeautyOps.borrow(image), x, y, radius);
    }

    @Implementation
    protected void breast(long input, long result, int x1, int y1, int r1, int x2, int y2, int r2, int size) {
        Mat out = BeautyOps.borrow(input).clone();
        double strength = Math.max(0, Math.min(100, size)) / 100.0 * 0.4;
        BeautyOps.bulge(out, x1, y1, r1, strength);
        BeautyOps.bulge(out, x2, y2, r2, strength);
        out.copyTo(BeautyOps.borrow(result));
        out.release();
    }

    @Implementation
    protected void heighten(long input, long result, int cropTop, int cropBottom, int offset, boolean recompute) {
        if (recompute || heightenSource == null) {
            if (heightenSource != null) {
                heightenSource.release();
            }
            heightenSource = BeautyOps.borrow(input).clone();
        }
        Mat out = BeautyOps.heighten(heightenSource, cropTop, cropBottom, offset);
        out.copyTo(BeautyOps.borrow(result));
        out.release();
    }

    @Implementation
    protected void releaseHeighten() {
        if (heightenSource != null) {
            heightenSource.release();
            heightenSource = null;
        }
    }

    @Implementation
    protected void commitFeatureTmp() {
        committed = pending.clone();
    }

    @Implementation
    protected void resetFeatureTmp() {
        pending = committed.clone();
    }

    @Implementation
    protected void setFeatureTmp(float[] features) {
        pending = features == null ? new float[0] : features.clone();
    }

    @Implementation
    protected float[] getFeatureTmp() {
        return pending.clone();
    }

    @Resetter
    public static void reset() {
        committed = new float[0];
        pending = new float[0];
        heightenSource = null;
    }
}
