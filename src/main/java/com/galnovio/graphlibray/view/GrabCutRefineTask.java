/*
 * Worker-thread task that reruns the grabCut algorithm from the user's strokes alone, then
 * replaces the view's mask bitmap and records a step through the controller. It builds a temporary
 * padded mask, seeds grabCut with it, iterates, derives a new foreground bitmap, and finally posts
 * flag resets, a redraw and progress dismissal to the UI thread. Unlike GrabCutApplyTask it leaves
 * workBitmap unchanged and has no failure branch.
 */
package com.galnovio.graphlibray.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.torrodor.ui.PermissionUtils;
import com.galnovio.wonderfie.WFApp;

class GrabCutRefineTask implements Runnable {
    final GrabCutView view;

    GrabCutRefineTask(GrabCutView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // 1) build mask manually:
        // creates a mask the size of the image plus a 5px border on each side
        Bitmap maskBm = Bitmap.createBitmap(view.workBitmap.getWidth() + 10, view.workBitmap.getHeight() + 10,
                Bitmap.Config.ARGB_8888);
        Canvas maskBmCanvas = new Canvas(maskBm);
        // The shift puts image coordinates inside the 5px border: a stroke point at (0,0) lands on
        // pixel (5,5) of the mask.
        maskBmCanvas.translate(5, 5);
        view.scaledStroke.draw(maskBmCanvas); // draw my accumulated strokes

        // 2) rerun algorithm:
        view.grabCut.initWithMask(view.workBitmap, maskBm, 1);
        view.grabCut.iterate(view.workBitmap, 2);

        // 3) recreate mask in picture coordinates:
        Bitmap fgBm = view.grabCut.grabCut(view.workBitmap);
        // The padded mask is needed only to initialise grabCut, so it is recycled once the
        // foreground bitmap exists.
        PermissionUtils.recycle(maskBm);

        view.dirty = false;
        // The previous mask is recycled before the field is overwritten so its pixel memory is
        // released.
        PermissionUtils.recycle(view.maskBitmap);
        view.maskBitmap = fgBm;
        if (null != view.controller) {
            view.controller.saveStep(view.workBitmap, view.grabCut.getMask(), view.maskBitmap);
        }

        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.isDrawing = false;
                view.isProcessing = false;
                view.finished = true;
                view.invalidate();
                WFApp.getInstance().dismissProgress();
            }
        });
    }
}
