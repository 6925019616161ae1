/*
 * Shows a bitmap through displayMatrix and lets the user move it with one finger, or scale and
 * rotate it with two. When the matrix is null, onDraw builds a cover fit: the bitmap fills the
 * view and overflows along one axis. That overflow is then centred, or shifted toward cropRect
 * when one is set. Touch handling snapshots the matrix at each gesture start and sets changed on
 * every move. reset() clears the matrix, so the next draw rebuilds the fit.
 */
package com.galnovio.wonderfie.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.galnovio.wonderfie.log2.Log;

public class TouchImageView extends ImageView {
    /**
     * Set true by every ACTION_MOVE and cleared only by clearChanged; isChanged reports it.
     */
    private boolean changed;
    /**
     * Width in pixels of the image that cropRect is measured in; it is the divisor in onDraw, so
     * it must be nonzero whenever cropRect is set.
     */
    private int sourceWidth;
    /**
     * Region, in source-image pixels, that the first-built matrix tries to bring into view.
     */
    private Rect cropRect;
    private GestureDetector gestureDetector;
    /**
     * Maps bitmap pixels to view pixels; null means the next onDraw rebuilds the fit.
     */
    Matrix displayMatrix;
    /**
     * Held by this view; setImageBitmap recycles the previous one.
     */
    Bitmap bitmap;

    public boolean isChanged() {
        StringBuilder builder = new StringBuilder("isChange:").append(this.changed);
        Log.logDebug(TouchImageView.class, builder.toString());
        return this.changed;
    }

    public int getSourceWidth() {
        return this.sourceWidth;
    }

    public Rect getCropRect() {
        return this.cropRect;
    }

    /**
     * Does not invalidate, so the rebuilt matrix appears on the next draw, whenever that happens.
     */
    public void reset() {
        this.displayMatrix = null;
        this.cropRect = null;
        this.sourceWidth = 0;
    }

    public void clearChanged() {
        this.changed = false;
    }

    public void setSourceWidth(int width) {
        this.sourceWidth = width;
    }

    public void setCropRect(Rect rect) {
        this.cropRect = rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // Flags 3 are Paint.ANTI_ALIAS_FLAG plus FILTER_BITMAP_FLAG, added to every draw so
            // the scaled or rotated bitmap is smoothed.
            PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, 3);
            canvas.setDrawFilter(drawFilter);
            canvas.save();
            if (this.displayMatrix == null) {
                this.displayMatrix = new Matrix();
                // Ratios come from the layout params, not the measured size, so those params must
                // hold exact pixel sizes.
                float width = ((float) getLayoutParams().width) / ((float) this.bitmap.getWidth());
                float height = ((float) getLayoutParams().height) / ((float) this.bitmap.getHeight());
                // Taking the larger ratio makes the bitmap cover the view. Example: a 1000x1000
                // view and a 2000x1000 bitmap give ratios 0.5 and 1.0, so the bitmap is drawn at
                // 2000x1000 and overflows horizontally by 1000.
                float max = Math.max(width, height);
                this.displayMatrix.preScale(max, max);

                Rect rect = new Rect(0, 0, getLayoutParams().width, getLayoutParams().height);
                if (this.cropRect != null) {
                    // cropRect is in source-image pixels. sourceScale maps it to bitmap pixels, and max
                    // maps that to view pixels.
                    float sourceScale = ((float) this.bitmap.getWidth()) / ((float) this.sourceWidth);
                    // cropInView is the crop in view coordinates before any translation.
                    Rect cropInView = new Rect((int) (((float) this.cropRect.left) * sourceScale * max), (int) (((float) this.cropRect.top) * sourceScale * max), (int) (((float) this.cropRect.right) * sourceScale * max), (int) (((float) this.cropRect.bottom) * sourceScale * max));
                    // The height ratio won, so the width overflows and only a horizontal shift is
                    // possible.
                    if (max == height) {
                        // A crop centred left of the view centre leaves the bitmap's left edge
                        // aligned with the view.
                        if (cropInView.centerX() > rect.centerX()) {
                            int centerX = cropInView.centerX() - rect.centerX();
                            int overflowX = (int) ((((float) this.bitmap.getWidth()) * max) - ((float) rect.right));
                            // The clamp keeps the bitmap's right edge from moving inside the view.
                            // Example: view 1000 wide, scaled bitmap 2000, crop centre 1700 gives
                            // a shift of 1200, clamped to the overflow of 1000.
                            if (overflowX < centerX) {
                                centerX = overflowX;
                            }
                            Matrix matrix = this.displayMatrix;
                            float dx = (float) (-centerX);
                            matrix.postTranslate(dx, 0.0f);
                        }
                    } else if (cropInView.centerY() > rect.centerY()) {
                        int centerY = cropInView.centerY() - rect.centerY();
                        int overflowY = (int) ((((float) this.bitmap.getHeight()) * max) - ((float) rect.bottom));
                        if (overflowY < centerY) {
                            centerY = overflowY;
                        }
                        Matrix matrix = this.displayMatrix;
                        float dy = (float) (-centerY);
                        matrix.postTranslate(0.0f, dy);
                    }
                } else if (max == height) {
                    int overflowX = (int) ((((float) this.bitmap.getWidth()) * max) - ((float) rect.right));
                    Matrix matrix = this.displayMatrix;
                    float dx = (float) ((-overflowX) / 2);
                    matrix.postTranslate(dx, 0.0f);
                } else {
                    int overflowY = (int) ((((float) this.bitmap.getHeight()) * max) - ((float) rect.bottom));
                    Matrix matrix = this.displayMatrix;
                    float dy = (float) ((-overflowY) / 2);
                        matrix.postTranslate(0.0f, dy);
                }
            }
            canvas.drawBitmap(this.bitmap, this.displayMatrix, paint);
            canvas.restore();
        }
    }

    /**
     * The previous bitmap is recycled after the superclass gets the new one. The display matrix is
     * kept, so a new bitmap is drawn with the old matrix unless reset() is called.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (this.bitmap != null) {
            if (!this.bitmap.isRecycled()) {
                this.bitmap.recycle();
            }
            this.bitmap = null;
            System.gc();
            System.runFinalization();
        }
        this.bitmap = bm;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public Matrix getDisplayMatrix() {
        return this.displayMatrix;
    }

    public void setDisplayMatrix(Matrix displayMatrix) {
        this.displayMatrix = displayMatrix;
    }

    /**
     * The cast requires every instance to be created with an Activity context, or construction
     * throws ClassCastException.
     */
    private void initDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    public TouchImageView(Context context) {
        super(context);
        initDisplayMetrics(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDisplayMetrics(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDisplayMetrics(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any exception during handling is printed and reported as not consumed.
        try {
            if (this.gestureDetector != null) {
                // The detector sees every event first; its result does not affect the return
                // value.
                this.gestureDetector.onTouchEvent(event);
            }
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // Starts a drag and snapshots the matrix, so each move applies the total offset to
                // the snapshot rather than adding up small steps.
                case MotionEvent.ACTION_DOWN:
                    this.mode = 1;
                    this.startX = event.getX();
                    this.startY = event.getY();
                    this.savedMatrix.set(this.displayMatrix);
                    break;
                case MotionEvent.ACTION_UP:
                // Lifting either finger ends both modes; a finger still down does not drag again
                // until a new down.
                case MotionEvent.ACTION_POINTER_UP:
                    this.mode = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.displayMatrix == null) {
                        // The next draw builds the matrix, and the next touch starts from it.
                        this.mode = 0;
                        invalidate();
                        break;
                    }
                    // Scales by current spacing over start spacing and rotates by the angle
                    // change, both around the start midpoint. Example: fingers 100 px apart at
                    // start and 150 now give a scale of 1.5.
                    if (this.mode == 2) {
                        this.workMatrix.set(this.savedMatrix);
                        float rotation = rotation(event) - this.startAngle;
                        float spacing = (float) (spacing(event) / this.startDistance);
                        this.workMatrix.postScale(spacing, spacing, this.midPoint.x, this.midPoint.y);
                        this.workMatrix.postRotate(rotation, this.midPoint.x, this.midPoint.y);
                        this.displayMatrix.set(this.workMatrix);
                        invalidate();
                    } else if (this.mode == 1) {
                        this.workMatrix.set(this.savedMatrix);
                        this.workMatrix.postTranslate(event.getX() - this.startX, event.getY() - this.startY);
                        this.displayMatrix.set(this.workMatrix);
                        invalidate();
                    }
                    // Set even in mode 0, for example when a finger keeps moving after the other
                    // was lifted.
                    this.changed = true;
                    break;
                // A second finger switches to pinch mode and records baselines from pointers 0 and
                // 1; a further finger records them again.
                case MotionEvent.ACTION_POINTER_DOWN:
                    this.mode = 2;
                    this.startDistance = spacing(event);
                    this.startAngle = rotation(event);
                    this.savedMatrix.set(this.displayMatrix);
                    this.midPoint.set((event.getX(0) + event.getX(1)) / 2.0f, (event.getY(0) + event.getY(1)) / 2.0f);
                    break;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Euclidean distance between pointers 0 and 1.
     */
    private double spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        double sqrt = Math.sqrt((double) ((x * x) + (y * y)));
        return sqrt;
    }

    /**
     * Angle in degrees, from -180 to 180, of the line from pointer 1 to pointer 0.
     */
    private float rotation(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2((double) (event.getY(0) - event.getY(1)), (double) (event.getX(0) - event.getX(1))));
    }

    /**
     * Pinch pivot, fixed at the second-finger down.
     */
    PointF midPoint = new PointF();
    /**
     * 0 means idle, 1 drag and 2 pinch.
     */
    int mode = 0;
    float startAngle = 0.0f;
    Matrix savedMatrix = new Matrix();
    float startY = 0.0f;
    float startX = 0.0f;
    PointF pointF = new PointF();
    /**
     * Scratch matrix built from savedMatrix on each move, then copied into displayMatrix.
     */
    Matrix workMatrix = new Matrix();
    /**
     * Replaced at each second-finger down; the starting 1 only applies before the first pinch.
     */
    double startDistance = 1.0d;
}
