/*
 * Runs on a worker thread to apply the user's accumulated strokes to a GrabCutView's cut, then
 * hands UI cleanup back to the main thread. It draws the scaled stroke onto the view's mask
 * canvas, asks the view's grabCut object for a refined bitmap and a derived mask bitmap, and on
 * success swaps them into the view and records a step through the controller. On a null result it
 * restores the bitmap captured at construction and may show a toast. On both outcomes the
 * UI-thread block clears the drawing and processing flags, sets finished, redraws and dismisses
 * the progress dialog.
 */
package com.galnovio.graphlibray.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.torrodor.ui.PermissionUtils;
import com.galnovio.wonderfie.WFApp;

class GrabCutApplyTask implements Runnable {
    final GrabCutView view;
    /**
     * Kept so it can be put back if refinement returns null; on success it is recycled, so the
     * caller must not use it afterwards.
     */
    private final Bitmap originalBitmap;

    GrabCutApplyTask(GrabCutView view, Bitmap bm) {
        this.view = view;
        originalBitmap = bm;
    }

    @Override
    public void run() {
        // Strokes are drawn onto the mask canvas first so that refineCut, which runs next, works
        // on the bitmap with the strokes in place.
        view.scaledStroke.draw(view.maskCanvas);
        final Bitmap result = view.grabCut.refineCut(view.workBitmap, view.mode);
        Bitmap maskBm = view.grabCut.grabCut(result);
        // Only a non-null result replaces the view's bitmaps, and the old mask bitmap is recycled
        // before the new one takes its field.
        if (null != result) {
            view.workBitmap = result;
            // Retarget the mask canvas so later stroke drawing goes into the new work bitmap.
            view.maskCanvas.setBitmap(result);
            PermissionUtils.recycle(originalBitmap);
            PermissionUtils.recycle(view.maskBitmap);
            view.maskBitmap = maskBm;
            if (null != view.controller) {
                view.controller.saveStep(view.workBitmap, view.grabCut.getMask(), view.maskBitmap);
            }
        }
        // Cleared on both outcomes, before the UI-thread block is posted.
        view.dirty = false;

        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // View flags, the toast and invalidate are handled on the UI thread, so this block
                // is posted there with runOnUiThread.
                view.isDrawing = false;
                view.isProcessing = false;
                view.finished = true;
                if (null == result) {
                    // Toast text depends on mode: 0 uses imagePath, 1 uses savePath, and any other
                    // mode leaves it empty so no toast appears.
                    String errPre = "";
                    if (view.mode == 0) {
                        errPre = view.imagePath;
                    } else if (view.mode == 1) {
                        errPre = view.savePath;
                    }
                    // Discard whatever work bitmap is current and fall back to the bitmap passed
                    // in at construction.
                    PermissionUtils.recycle(view.workBitmap);
                    view.workBitmap = originalBitmap;
                    view.maskCanvas.setBitmap(view.workBitmap);
                    if (!TextUtils.isEmpty(errPre)) {
                        Toast.makeText(view.getContext(), errPre, Toast.LENGTH_SHORT).show();
                    }
                }
                view.invalidate();
                WFApp.getInstance().dismissProgress();
            }
        });
    }
}
