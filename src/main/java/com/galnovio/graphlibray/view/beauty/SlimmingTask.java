/*
 * Worker-thread task for mode 2014120801 that turns a drag from start to end into a native
 * slimming warp. It maps both endpoints and the radius from screen to image pixels using
 * imageRect, fitScale and zoom, warps the current result or the source if none, stores the new
 * bitmap and saves it with the native feature data to history. A zero-length drag or one starting
 * outside imageRect changes nothing and only dismisses the progress dialog.
 */
package com.galnovio.graphlibray.view.beauty;

import android.app.Activity;
import android.graphics.Bitmap;

import com.galnovio.wonderfie.WFApp;

import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

class SlimmingTask implements Runnable {
    final BeautyView view;
    private final Map params;

    SlimmingTask(BeautyView view, Map map) {
        this.view = view;
        this.params = map;
    }

    @Override
    public void run() {
        float startX = (Float) params.get("sx");
        float startY = (Float) params.get("sy");
        float endX = (Float) params.get("ex");
        float endY = (Float) params.get("ey");
        // A drag that ends where it began has no direction, so it is skipped before any
        // conversion.
        if (startX == endX && startY == endY) {
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WFApp.getInstance().dismissProgress();
                }
            });
            return;
        }

        // Only the start point is checked, so the end may lie outside the image and map to
        // negative or oversized coordinates.
        if (view.imageRect.contains((int) startX, (int) startY)) {
            // Example: start x 300 with imageRect.left 100, fitScale 0.5 and zoom 1 gives 400
            // image pixels; the end uses the same offset and scales.
            startX = (startX - view.imageRect.left) / view.fitScale / view.zoom;
            startY = (startY - view.imageRect.top) / view.fitScale / view.zoom;
            endX = (endX - view.imageRect.left) / view.fitScale / view.zoom;
            endY = (endY - view.imageRect.top) / view.fitScale / view.zoom;
            int radius = (int) (((Integer) params.get("radius")) / view.fitScale / view.zoom);
            Bitmap bg;
            if (null == view.resultBitmap) {
                bg = view.sourceBitmap;
            } else {
                bg = view.resultBitmap;
            }

            Mat mat = new Mat();
            Utils.bitmapToMat(bg, mat, false);
            Mat dst = new Mat();
            // The warp reads the source matrix and writes a separate destination matrix.
            view.beautyJni.slimming(mat.nativeObj, dst.nativeObj, (int) startX, (int) startY, (int) endX, (int) endY,
                    radius);
            Bitmap result = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(dst, result, false);
            dst.release();
            mat.release();

            view.resultBitmap = result;
            // Saving after the assignment records the warped image as the new history step.
            view.history.saveStep(view.resultBitmap, null, null);
            view.history.saveLandmarks(view.beautyJni.getFeatureTmp());

            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WFApp.getInstance().dismissProgress();
                    view.invalidate();
                }
            });
        } else {
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WFApp.getInstance().dismissProgress();
                }
            });
        }
    }
}
