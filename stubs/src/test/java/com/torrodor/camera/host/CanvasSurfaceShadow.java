package com.torrodor.camera.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView, whose holder gives no canvas and whose surface never comes, with a
 * surface: lockCanvas returns a canvas over a bitmap of the view's size, so overlays that draw on a
 * SurfaceView (the face tracking frames) run as on a device; and as on a device the holder's
 * callbacks hear of the surface: created and changed (format, width, height) once the attached view
 * is laid out, changed again when its size changes, destroyed when it leaves the window.
 */
@Implements(SurfaceView.class)
public class CanvasSurfaceShadow extends ShadowSurfaceView {
    private boolean created;
    private int width;
    private int height;
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        }
    };
    private final ViewTreeObserver.OnGlobalLayoutListener layout = this::laidOut;

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        realView.getViewTreeObserver().addOnGlobalLayoutListener(layout);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        realView.getViewTreeObserver().removeOnGlobalLayoutListener(layout);
        if (created) {
            created = false;
            for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    private void laidOut() {
        int w = realView.getWidth();
        int h = realView.getHeight();
        if (w == 0 || h == 0 || realView.getVisibility() != View.VISIBLE || (created && w == width && h == height)) {
            return;
        }
        width = w;
        height = h;
        SurfaceHolder.Callback[] callbacks = holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]);
        if (!created) {
            created = true;
            for (SurfaceHolder.Callback callback : callbacks) {
                callback.surfaceCreated(holder);
            }
        }
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceChanged(holder, PixelFormat.RGB_565, w, h);
        }
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
