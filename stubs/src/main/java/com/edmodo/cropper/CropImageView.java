package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Stand-in for the crop view of the cropper fork that CropActivity calls (no registry serves that
 * fork; the served com.edmodo:cropper lacks its members). It shows a picture with a crop window
 * that a finger moves (inside) or resizes (a corner), free or held to an aspect ratio, and cuts
 * that window out of the picture. The window is kept in the picture's own pixels.
 */
public class CropImageView extends ImageView {
    private static final float MIN_SIZE = 16;

    private Bitmap image;
    private Bitmap handle;
    private int guidelines;
    private boolean fixedRatio;
    private int ratioX = 1, ratioY = 1;
    private RectF window;

    private int dragCorner = -1; // 0..3 (left-top, right-top, right-bottom, left-bottom), 4 = move
    private float lastX, lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** The picture drawn at each corner of the window; null draws a dot. */
    public void setHandleBitmap(Bitmap handle) {
        this.handle = handle;
        invalidate();
    }

    /** Guidelines (thirds): 0 never, 1 while touched, 2 always. */
    public void setGuidelines(int mode) {
        guidelines = mode;
        invalidate();
    }

    /** Shows this picture; the window starts over it. */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        image = bitmap;
        super.setImageBitmap(bitmap);
        resetWindow();
    }

    /** Holds the window to the aspect ratio (setAspectRatio) or frees it. */
    public void setFixedAspectRatio(boolean fixed) {
        fixedRatio = fixed;
        resetWindow();
    }

    /** The aspect ratio x:y the window keeps while it is fixed. */
    public void setAspectRatio(int x, int y) {
        ratioX = x;
        ratioY = y;
        if (fixedRatio) {
            resetWindow();
        }
    }

    /** The part of the picture inside the window. */
    public Bitmap getCroppedImage() {
        if (image == null || image.isRecycled() || window == null) {
            return null;
        }
        Rect r = new Rect();
        window.round(r);
        r.intersect(0, 0, image.getWidth(), image.getHeight());
        return Bitmap.createBitmap(image, r.left, r.top, r.width(), r.height());
    }

    /** The whole picture, or the largest centred window of the ratio. */
    private void resetWindow() {
        if (image == null) {
            window = null;
        } else {
            float w = image.getWidth(), h = image.getHeight();
            if (fixedRatio) {
                if (w * ratioY > h * ratioX) {
                    w = h * ratioX / ratioY;
                } else {
                    h = w * ratioY / ratioX;
                }
            }
            float left = (image.getWidth() - w) / 2, top = (image.getHeight() - h) / 2;
            window = new RectF(left, top, left + w, top + h);
        }
        invalidate();
    }

    /** Picture pixels to view pixels. */
    private Matrix toView() {
        Matrix m = new Matrix(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null || window == null) {
            return;
        }
        RectF pic = new RectF(0, 0, image.getWidth(), image.getHeight());
        RectF win = new RectF(window);
        Matrix m = toView();
        m.mapRect(pic);
        m.mapRect(win);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(pic.left, pic.top, pic.right, win.top, paint);
        canvas.drawRect(pic.left, win.bottom, pic.right, pic.bottom, paint);
        canvas.drawRect(pic.left, win.top, win.left, win.bottom, paint);
        canvas.drawRect(win.right, win.top, pic.right, win.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(2);
        canvas.drawRect(win, paint);
        if (guidelines == 2 || (guidelines == 1 && dragCorner >= 0)) {
            paint.setStrokeWidth(1);
            for (int i = 1; i < 3; i++) {
                float x = win.left + win.width() * i / 3, y = win.top + win.height() * i / 3;
                canvas.drawLine(x, win.top, x, win.bottom, paint);
                canvas.drawLine(win.left, y, win.right, y, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        float[] corners = {win.left, win.top, win.right, win.top, win.right, win.bottom, win.left, win.bottom};
        for (int i = 0; i < 8; i += 2) {
            if (handle != null) {
                canvas.drawBitmap(handle, corners[i] - handle.getWidth() / 2f, corners[i + 1] - handle.getHeight() / 2f, null);
            } else {
                canvas.drawCircle(corners[i], corners[i + 1], 8, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (image == null || window == null) {
            return false;
        }
        Matrix inverse = new Matrix();
        toView().invert(inverse);
        float[] p = {event.getX(), event.getY()};
        inverse.mapPoints(p);
        float x = p[0], y = p[1];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float reach = inverse.mapRadius(24 * getResources().getDisplayMetrics().density);
                float[] corners = {window.left, window.top, window.right, window.top, window.right, window.bottom, window.left, window.bottom};
                dragCorner = -1;
                for (int i = 0; i < 8 && dragCorner < 0; i += 2) {
                    if (Math.abs(corners[i] - x) <= reach && Math.abs(corners[i + 1] - y) <= reach) {
                        dragCorner = i / 2;
                    }
                }
                if (dragCorner < 0 && window.contains(x, y)) {
                    dragCorner = 4;
                }
                lastX = x;
                lastY = y;
                invalidate();
                return dragCorner >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragCorner == 4) {
                    float dx = Math.max(-window.left, Math.min(x - lastX, image.getWidth() - window.right));
                    float dy = Math.max(-window.top, Math.min(y - lastY, image.getHeight() - window.bottom));
                    window.offset(dx, dy);
                } else if (dragCorner >= 0) {
                    dragCornerTo(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragCorner = -1;
                invalidate();
                return true;
        }
        return false;
    }

    /** Moves the dragged corner; the opposite one stays, the window stays on the picture. */
    private void dragCornerTo(float x, float y) {
        boolean left = dragCorner == 0 || dragCorner == 3, top = dragCorner == 0 || dragCorner == 1;
        float ox = left ? window.right : window.left, oy = top ? window.bottom : window.top;
        float w = Math.max(MIN_SIZE, Math.min(Math.abs(ox - x), left ? ox : image.getWidth() - ox));
        float h = Math.max(MIN_SIZE, Math.min(Math.abs(oy - y), top ? oy : image.getHeight() - oy));
        if (fixedRatio) {
            float maxW = left ? ox : image.getWidth() - ox, maxH = top ? oy : image.getHeight() - oy;
            h = w * ratioY / ratioX;
            if (h > maxH) {
                h = maxH;
                w = h * ratioX / ratioY;
            }
            if (w > maxW) {
                w = maxW;
                h = w * ratioY / ratioX;
            }
        }
        window.set(left ? ox - w : ox, top ? oy - h : oy, left ? ox : ox + w, top ? oy : oy + h);
    }
}
