package com.galnovio.graphlibray.host;

import com.galnovio.graphlibray.jni.GrabCut;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for GrabCut's natives (the app's own library, not in the tree) with OpenCV's GrabCut.
 * The picture given to hvGrabCutInit is the library's (static) state. The mask is OpenCV's GrabCut
 * mask (CV_8UC1: 0 background, 1 foreground, 2 probable background, 3 probable foreground). The
 * cut-out view's work layer (RGBA) carries the user's strokes in their pure colours (green, blue, red,
 * opaque): hvGenMask marks the stroked pixels as foreground (type 0) or background (other types);
 * hvGrabCut runs the segmentation and redraws the layer as a light veil over the foreground, which
 * is what the screen shows and what hvMatting keeps. hvGenDash draws the outline of the foreground
 * on a clear layer; hvMatting gives the picture with the kept pixels opaque and the rest transparent.
 */
@Implements(GrabCut.class)
public class ShadowGrabCut {
    /** The picture being cut, RGB. */
    private static Mat image;
    /** The mask as the last call left it (hvGenDash outlines it). */
    private static Mat lastMask;

    private static void keep(Mat mask) {
        if (lastMask != null) {
            lastMask.release();
        }
        lastMask = mask.clone();
    }

    @Implementation
    protected void hvGrabCutInit(long src) {
        Mat rgb = new Mat();
        Imgproc.cvtColor(BeautyOps.borrow(src), rgb, Imgproc.COLOR_RGBA2RGB);
        image = rgb;
    }

    @Implementation
    protected void hvGrabCutInitMask(long src, long mask, int type) {
        Mat m = BeautyOps.borrow(mask);
        Mat init = new Mat(image.size(), CvType.CV_8UC1, new Scalar(Imgproc.GC_PR_BGD));
        if (type == 2 && src != -1) { // the layer's painted pixels are the probable foreground
            init.setTo(new Scalar(Imgproc.GC_PR_FGD), painted(BeautyOps.borrow(src)));
        }
        init.copyTo(m);
        init.release();
        keep(m);
    }

    /** A layer at the picture's size (one 10 px larger, as the outline tool draws it, is centred). */
    private static Mat fit(Mat layer) {
        if (layer.cols() == image.cols() + 10 && layer.rows() == image.rows() + 10) {
            return layer.submat(new Rect(5, 5, image.cols(), image.rows())).clone();
        }
        return layer.clone();
    }

    /** The pixels of an RGBA layer that carry anything (alpha above 0), 255 there. */
    private static Mat painted(Mat layer) {
        Mat fitted = fit(layer);
        Mat alpha = new Mat();
        Core.extractChannel(fitted, alpha, 3);
        Mat on = new Mat();
        Imgproc.threshold(alpha, on, 0, 255, Imgproc.THRESH_BINARY);
        alpha.release();
        fitted.release();
        return on;
    }

    /** The pixels of a stroke colour: red, green or blue alone (any strength, as a thin pen's edges), with alpha. */
    private static Mat stroked(Mat layer) {
        Mat fitted = fit(layer);
        java.util.List<Mat> ch = new ArrayList<>();
        Core.split(fitted, ch);
        Mat[] on = new Mat[4];
        for (int c = 0; c < 4; c++) {
            on[c] = new Mat();
            Imgproc.threshold(ch.get(c), on[c], 0, 255, Imgproc.THRESH_BINARY);
        }
        Mat any = new Mat(fitted.size(), CvType.CV_8UC1, new Scalar(0));
        for (int c = 0; c < 3; c++) {
            Mat alone = new Mat();
            Core.bitwise_and(on[c], on[3], alone);
            Core.bitwise_and(alone, notOn(on[(c + 1) % 3]), alone);
            Core.bitwise_and(alone, notOn(on[(c + 2) % 3]), alone);
            Core.bitwise_or(any, alone, any);
            alone.release();
        }
        fitted.release();
        return any;
    }

    private static Mat notOn(Mat on) {
        Mat off = new Mat();
        Core.bitwise_not(on, off);
        return off;
    }

    @Implementation
    protected boolean hvGenMask(long src, long mask, int type) {
        Mat on = stroked(BeautyOps.borrow(src));
        boolean any = Core.countNonZero(on) > 0;
        if (any) {
            BeautyOps.borrow(mask).setTo(new Scalar(type == 0 ? Imgproc.GC_FGD : Imgproc.GC_BGD), on);
        }
        keep(BeautyOps.borrow(mask));
        on.release();
        return any;
    }

    @Implementation
    protected void hvGrabCut(long src, long mask) {
        Mat m = BeautyOps.borrow(mask);
        Mat fg = foreground(m);
        int sure = Core.countNonZero(fg);
        fg.release();
        if (sure > 0 && sure < m.total()) { // OpenCV's GrabCut needs both kinds in the mask
            Mat bgd = new Mat();
            Mat fgd = new Mat();
            Imgproc.grabCut(image, m, new Rect(), bgd, fgd, 2, Imgproc.GC_INIT_WITH_MASK);
            bgd.release();
            fgd.release();
        }
        keep(m);
        // the strokes are used up; the layer shows the foreground under a light veil
        Mat layer = BeautyOps.borrow(src);
        Mat veil = foreground(m);
        layer.setTo(new Scalar(0, 0, 0, 0));
        if (veil.size().equals(layer.size())) {
            layer.setTo(new Scalar(255, 255, 255, 96), veil);
        }
        veil.release();
    }

    /** 255 where the mask says foreground (sure or probable). */
    private static Mat foreground(Mat mask) {
        Mat bit = new Mat();
        Mat one = new Mat(mask.size(), mask.type(), new Scalar(1));
        Core.bitwise_and(mask, one, bit);
        one.release();
        Mat fg = new Mat();
        Imgproc.threshold(bit, fg, 0, 255, Imgproc.THRESH_BINARY);
        bit.release();
        return fg;
    }

    @Implementation
    protected void hvGenDash(long src, long des) {
        Mat dst = BeautyOps.borrow(des);
        if (lastMask == null || lastMask.empty()) {
            return;
        }
        Mat fg = foreground(lastMask);
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(fg, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
        Imgproc.drawContours(dst, contours, -1, new Scalar(255, 255, 255, 255), 2);
        fg.release();
    }

    @Implementation
    protected void hvMatting(long src, long trimap, long dst, int x, int y, String filename, int rotation) {
        Mat picture = BeautyOps.borrow(src);
        Mat keep = painted(BeautyOps.borrow(trimap));
        if (!keep.size().equals(picture.size())) { // the layer at the picture's size
            Imgproc.resize(keep, keep, picture.size(), 0, 0, Imgproc.INTER_NEAREST);
        }
        Mat out = new Mat(picture.size(), CvType.CV_8UC4, new Scalar(0, 0, 0, 0));
        picture.copyTo(out, keep);
        out.copyTo(BeautyOps.borrow(dst));
        out.release();
        keep.release();
    }

    @Implementation
    protected void hvRelease() {
        image = null;
        lastMask = null;
    }
}
