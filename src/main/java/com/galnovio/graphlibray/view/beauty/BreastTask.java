/*
 * Worker-thread task for mode 2015010900 that reads two circles from the view's tool, converts
 * each from screen to source-image pixels, and runs the native breast edit on the source bitmap
 * with the requested size. A circle with zero radius or a center outside imageRect is dropped by
 * zeroing its radius; if both are dropped the result is cleared. The edit always starts from
 * sourceBitmap, so each run replaces earlier results instead of stacking on them. Progress
 * dismissal and redraw are posted to the UI thread; nothing is saved to history.
 */
package com.galnovio.graphlibray.view.beauty;

import android.app.Activity;
import android.graphics.Bitmap;

import com.torrodor.ui.PermissionUtils;
import com.galnovio.wonderfie.WFApp;

import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

class BreastTask implements Runnable {
    final BeautyView view;
    private final int breastSize;

    BreastTask(BeautyView view, int breastSize) {
        this.view = view;
        this.breastSize = breastSize;
    }

    @Override
    public void run() {
        Map<String, Object> map = view.effect.getResult();
        // The tool's result map must hold Float values for these six keys, or unboxing fails.
        float matchLeft = (Float) map.get("bx1");
        float matchTop = (Float) map.get("by1");
        float matchRadius = (Float) map.get("r1");

        float matchLeft2 = (Float) map.get("bx2");
        float matchTop2 = (Float) map.get("by2");
        float matchRadius2 = (Float) map.get("r2");
        if (matchRadius != 0 && view.imageRect.contains((int) matchLeft, (int) matchTop)) {
            // Example: center x 400 with imageRect.left 100 and fitScale 0.5 maps to (400 - 100) /
            // 0.5 = 600 in the image; zoom is not divided out here, unlike the other tasks.
            matchLeft = (matchLeft - view.imageRect.left) / view.fitScale;
            matchTop = (matchTop - view.imageRect.top) / view.fitScale;
            matchRadius = matchRadius / view.fitScale;
        } else {
            matchRadius = 0;
        }
        if (matchRadius2 != 0 && view.imageRect.contains((int) matchLeft2, (int) matchTop2)) {
            matchLeft2 = (matchLeft2 - view.imageRect.left) / view.fitScale;
            matchTop2 = (matchTop2 - view.imageRect.top) / view.fitScale;
            matchRadius2 = matchRadius2 / view.fitScale;
        } else {
            matchRadius2 = 0;
        }
        // No usable circle, so the result is cleared and the source shows again.
        if (matchRadius == 0 && matchRadius2 == 0) {
            PermissionUtils.recycle(view.resultBitmap);
            view.resultBitmap = null;
        } else {
            Mat mat = new Mat();
            Utils.bitmapToMat(view.sourceBitmap, mat, false);
            Mat dst = new Mat();
            // Circle values are truncated to int for the native call; a dropped circle passes
            // radius 0.
            view.beautyJni.breast(mat.nativeObj, dst.nativeObj, (int) matchLeft, (int) matchTop, (int) matchRadius,
                    (int) matchLeft2, (int) matchTop2, (int) matchRadius2, breastSize);
            Bitmap bmp = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(dst, bmp, false);
            // Both native matrices are released once their pixels are copied into the bitmap.
            dst.release();
            mat.release();
            view.resultBitmap = bmp;
        }
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WFApp.getInstance().dismissProgress();
                view.invalidate();
            }
        });
    }
}
