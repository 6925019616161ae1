/*
 * initTracker clips the region into the image and copies that patch as the template. update
 * searches the last box grown to twice its size about its centre, moves the box to the best match
 * even when weak, and reports success only above 0.5.
 */
package com.torrodor.camera.host;

import com.galnovio.tracker.KCFTracker;
import com.galnovio.tracker.RectF;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native KCF tracker behind KCFTracker: a template tracker. initTracker keeps
 * the selected patch; update finds it again by normalised cross-correlation within twice its size
 * around the last place, moves the rectangle there and reports whether the match held.
 */
@Implements(KCFTracker.class)
public class ShadowKCFTracker {
    private Mat template;
    private Rect last;

    @Implementation
    protected void __constructor__() {
        OpenCvNatives.load();
    }

    @Implementation
    protected void initTracker(Mat image, RectF roi) {
        last = clip(new Rect((int) roi.getX(), (int) roi.getY(), (int) roi.getWidth(), (int) roi.getHeight()), image);
        template = image.submat(last).clone();
    }

    private static Rect clip(Rect r, Mat image) {
        int x = Math.max(0, Math.min(r.x, image.cols() - 1));
        int y = Math.max(0, Math.min(r.y, image.rows() - 1));
        int w = Math.max(1, Math.min(r.width, image.cols() - x));
        int h = Math.max(1, Math.min(r.height, image.rows() - y));
        return new Rect(x, y, w, h);
    }

    @Implementation
    protected boolean update(Mat image, RectF newRoi) {
        if (template == null) {
            return false;
        }
        Rect search = clip(new Rect(last.x - last.width / 2, last.y - last.height / 2, last.width * 2, last.height * 2), image);
        if (search.width < template.cols() || search.height < template.rows()) {
            return false;
        }
        Mat result = new Mat();
        Imgproc.matchTemplate(image.submat(search), template, result, Imgproc.TM_CCOEFF_NORMED);
        Core.MinMaxLocResult best = Core.minMaxLoc(result);
        last = new Rect(search.x + (int) best.maxLoc.x, search.y + (int) best.maxLoc.y, template.cols(), template.rows());
        newRoi.setX(last.x);
        newRoi.setY(last.y);
        newRoi.setWidth(last.width);
        newRoi.setHeight(last.height);
        return best.maxVal > 0.5;
    }

    @Implementation
    protected void release() {
        template = null;
    }
}
