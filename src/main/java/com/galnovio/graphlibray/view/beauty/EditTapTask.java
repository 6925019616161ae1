/*
 * Worker-thread task for the enlarge and acne modes: it maps the tool's tap center and radius from
 * screen to image pixels, applies the native edit to the latest result or the source if none,
 * stores the new bitmap, and saves it and the native feature data to history. A tap outside
 * imageRect edits nothing and only dismisses the progress dialog. Edits stack, because each run
 * starts from the current resultBitmap.
 */
package com.galnovio.graphlibray.view.beauty;

import android.app.Activity;
import android.graphics.Bitmap;

import com.galnovio.wonderfie.WFApp;

import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

class EditTapTask implements Runnable {
    final BeautyView view;
    private final Map params;

    EditTapTask(BeautyView view, Map map) {
        this.view = view;
        this.params = map;
    }

    @Override
    public void run() {
        // The map must hold Float values for cx and cy and an Integer for radius, or unboxing
        // fails.
        float left = (Float) params.get("cx");
        float top = (Float) params.get("cy");
        if (view.imageRect.contains((int) left, (int) top)) {
            // Example: tap x 500, imageRect.left 200, fitScale 0.5, zoom 2 gives (500 - 200) / 0.5
            // / 2 = 300 image pixels.
            left = (left - view.imageRect.left) / view.fitScale / view.zoom;
            top = (top - view.imageRect.top) / view.fitScale / view.zoom;
            // The radius is divided by the same scales so the brush covers the same image area at
            // any zoom.
            int radius = (int) (((Integer) params.get("radius")) / view.fitScale / view.zoom);

            Bitmap result;
            Bitmap bg;
            if (null == view.resultBitmap) {
                bg = view.sourceBitmap;
            } else {
                bg = view.resultBitmap;
            }

            if (view.mode == 2014120802) {  // 祛痘
                // Acne edits the matrix in place, so one Mat suffices; enlarge writes into a
                // separate destination.
                Mat mat = new Mat();
                Utils.bitmapToMat(bg, mat, false);
                view.beautyJni.acne(mat.nativeObj, (int) left, (int) top, radius);
                result = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(mat, result, false);
                mat.release();
                view.resultBitmap = result;
            } else if (view.mode == 2014120800) {  // 放大
                Mat mat = new Mat();
                Utils.bitmapToMat(bg, mat, false);
                Mat dst = new Mat();
                view.beautyJni.enlarger(mat.nativeObj, dst.nativeObj, (int) left, (int) top, radius);
                result = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(dst, result, false);
                dst.release();
                mat.release();
                view.resultBitmap = result;
            }

            // Runs for any mode that reaches this point; if mode matched neither branch, the
            // unchanged result is saved.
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
