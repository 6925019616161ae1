/*
 * Draggable sight overlay that triggers photo captures through a CameraView. The constructors load
 * the red and blue sight bitmaps from assets and place a 300-pixel square sightRect from the
 * display metrics. onTouchEvent moves that square, and onDraw picks which sight to draw around it
 * from mode, flashing, counting and whether a drag is active. countdownRunnable runs a
 * CountDownTimer that updates countdownText and captures when it ends, while resetRunnable
 * captures at once.
 */
package com.torrodor.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.ui.anim.ViewAnimations;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class UFOFaceView extends View {
    /**
     * Only 10 and 30 change what onDraw paints and what the capture runnables do afterwards; with
     * the initial -1 onDraw paints nothing.
     */
    private int mode = -1;
    /**
     * When true, onDraw in mode 30 draws the red sight and the center box; resetRunnable sets it
     * back to false after capturing.
     */
    private boolean counting = false;
    private Handler handler = new Handler();
    private DisplayMetrics metrics;
    /**
     * Screen sides sorted by length, so the layout math does not depend on orientation.
     */
    private int shortSide;
    private int longSide;
    private Matrix matrix;
    private Paint strokePaint;
    private long lastTime = 0;
    private CountDownTimer countDownTimer;
    private TextView countdownText;
    private boolean hideOverlay;
    private ArrayList<PointF> touchPoints = new ArrayList<>();
    private boolean targetFound = false;
    private int rotation = 0;
    private int countdownSeconds = 0;
    private Paint rectPaint;
    private Callback callback;
    /**
     * Holds sightRect under the active pointer ID during a drag; while it is non-empty, onDraw
     * shows the dimmed, scaled sight.
     */
    private SparseArray<Rect> pointers = new SparseArray<>(1);
    private int sightSizeA;
    private int sightSizeB;
    private RectF sightRectF;
    private boolean flashing = false;
    private Paint dimPaint;
    private Bitmap redSight = null;
    private Bitmap blueSight = null;
    /**
     * The 300 by 300 pixel drag target; onDraw centers the bitmaps on it and onTouchEvent keeps
     * its size while moving it.
     */
    private Rect sightRect;
    private RectF boundsRectF;
    private int boxSize = 100;
    private boolean locked = false;
    private RectF tempRect;
    private Bitmap scaledSight = null;
    private int sightWidth = 0;
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Captures at once: beforeCapture, then the picture, then counting cleared and a redraw, then
     * afterSightCapture in mode 30 or clearing touchPoints in mode 10; cameraView must be set
     * before this runs.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            if (callback != null) callback.beforeCapture();
            cameraView.takePictureWithLocation();
            counting = false;
            invalidate();
            if (callback != null && mode == 30) callback.afterSightCapture();
            if (mode == 10) touchPoints.clear();
        }
    };
    private CameraView cameraView;
    /**
     * Turns flashing off and starts a timer of countdownSeconds times 1050 ms that ticks every 100
     * ms. With 3 the timer lasts 3150 ms; the first ticks still round to 3 and change nothing, and
     * the text shows "3" once under 2500 ms are left, then "2" and "1" as later ticks fall below
     * 1500 and 500 ms. The capture runs 250 ms after the timer ends.
     */
    private Runnable countdownRunnable = new Runnable() {
        private int lastSecond;

        @Override
        public void run() {
            setFlashing(UFOFaceView.this, false);
            lastSecond = countdownSeconds;
            int millis = (countdownSeconds * 1000) + (countdownSeconds * 50);
            countDownTimer = new CountDownTimer(millis, 100) {
                public void onFinish() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.beforeCapture();
                            cameraView.takePictureWithLocation();
                            if (callback != null && mode == 30) callback.afterSightCapture();
                            clearOverlay();
                            if (mode == 10) touchPoints.clear();
                        }
                    }, 250);
                }

                public void onTick(long millisUntilFinished) {
                    float secondsUntilFinished = (float) millisUntilFinished / 1000.0f;
                    if (Math.round(secondsUntilFinished) != lastSecond) {
                        lastSecond = Math.round(secondsUntilFinished);
                        ViewAnimations.playScaleFade(countdownText);
                        countdownText.setText(new StringBuilder().append(lastSecond + 1).toString());
                    }
                }
            }.start();
        }
    };

    public UFOFaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadSights(context);
        initLayout(context);
    }

    /**
     * Sets the flag on the given view and schedules a redraw, so onDraw switches between the sight
     * bitmaps and the transparent fill.
     */
    static void setFlashing(UFOFaceView view, boolean flashing) {
        view.flashing = flashing;
        view.invalidate();
    }

    /**
     * Decodes an asset as if it were drawn for DENSITY_HIGH (240 dpi) and scales it to the screen
     * density, so it is doubled on a 480 dpi screen. Returns null when the asset can't be opened.
     */
    private Bitmap loadBitmap(Context context, String filename) {
        Bitmap bitmap = null;
        AssetManager mgr = context.getAssets();
        try {
            InputStream open = mgr.open(filename);
            TypedValue typedValue = new TypedValue();
            typedValue.density = DisplayMetrics.DENSITY_HIGH;
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (options.inDensity == 0) {
                options.inDensity = DisplayMetrics.DENSITY_HIGH;
            }
            if (options.inTargetDensity == 0) {
                options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
            }
            bitmap = BitmapFactory.decodeStream(open, null, options);
            open.close();
        } catch (IOException ignored) {
        }
        return bitmap;
    }

    /**
     * Sets up red 5 dp stroke paints and a dim paint at alpha 153 of 255, then places sightRect.
     * On a 1080 by 1920 screen at density 3, margin is (1920 - 1436.4) cast to 483, divided by 3
     * gives 161, barSize is 164, sightSizeA is 164 and sightSizeB is 1592.
     */
    private void initLayout(Context context) {
        this.metrics = com.blankj.utilcode.util.DeviceHelper.getDisplayMetrics(context);
        int height = this.metrics.heightPixels;
        int width = this.metrics.widthPixels;
        if (height > width) {
            this.shortSide = width;
            this.longSide = height;
        } else {
            this.shortSide = height;
            this.longSide = width;
        }
        this.hideOverlay = false;
        this.strokePaint = new Paint();
        this.strokePaint.setColor(Color.RED);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(this.metrics.density * 5.0f);
        this.rectPaint = new Paint();
        this.rectPaint.setColor(Color.RED);
        this.rectPaint.setStrokeWidth(this.metrics.density * 5.0f);
        this.rectPaint.setStyle(Paint.Style.STROKE);
        this.dimPaint = new Paint();
        this.dimPaint.setAlpha(153);
        this.sightRectF = new RectF();
        this.sightRect = new Rect();
        this.boundsRectF = new RectF();
        this.tempRect = new RectF();
        int margin = ((int) ((this.shortSide * 16) / 9 - (this.shortSide * 1.33f))) / 3;
        int barSize = margin + ((int) (1.0f * this.metrics.density));
        this.sightSizeA = barSize * 1;
        this.sightSizeB = this.longSide - (2 * barSize);
        // The square is centered on (longSide/2, shortSide/2) and shifted by rotation: up 80 dp
        // for 0, down 80 dp for 180, left 150 dp for 270. On that screen the 0 case gives an
        // offset of 240 and the rect (810, 150, 1110, 450); rotation is still 0 when the
        // constructors call this.
        int centerX = this.longSide / 2;
        int centerY = this.shortSide / 2;
        int offset;
        if (this.rotation == 0) {
            offset = (int) (80.0f * this.metrics.density);
            this.sightRect.set(centerX - 150, (centerY - 150) - offset, centerX + 150, (centerY + 150) - offset);
        } else if (this.rotation == 180) {
            offset = (int) (80.0f * this.metrics.density);
            this.sightRect.set(centerX - 150, (centerY - 150) + offset, centerX + 150, (centerY + 150) + offset);
        } else if (this.rotation == 270) {
            offset = (int) (150.0f * this.metrics.density);
            this.sightRect.set((centerX - 150) - offset, centerY - 150, (centerX + 150) - offset, centerY + 150);
        } else {
            this.sightRect.set(centerX - 150, centerY - 150, centerX + 150, centerY + 150);
        }
    }

    /**
     * Tries the asset root first and, if either bitmap is missing, reloads both from the sight
     * folder; in both cases the blue sight sets sightWidth and scaledSight.
     */
    private void loadSights(Context context) {
        this.redSight = loadBitmap(context, "ufo_sight_red.png");
        this.blueSight = loadBitmap(context, "ufo_sight_blue.png");
        if (this.redSight == null || this.blueSight == null) {
            this.redSight = loadBitmap(context, "sight/ufo_sight_red.png");
            this.blueSight = loadBitmap(context, "sight/ufo_sight_blue.png");
            this.sightWidth = this.blueSight.getWidth();
            scaleSight(this.blueSight);
            return;
        }
        this.sightWidth = this.blueSight.getWidth();
        scaleSight(this.blueSight);
    }

    /**
     * Scales both sides to 90% with filtering, so a 200 by 200 sight becomes 180 by 180.
     */
    private void scaleSight(Bitmap bitmap) {
        this.scaledSight = Bitmap.createScaledBitmap(bitmap, (int) (((double) bitmap.getWidth()) * 0.9d), (int) (((double) bitmap.getHeight()) * 0.9d), true);
    }

    public void clearOverlay() {
        if (this.counting) {
            throw null;
        }
    }

    @SuppressLint({"DrawAllocation"})
    protected void onDraw(Canvas canvas) {
        int width;
        int height;
        if (this.mode == 10) {
            this.matrix = new Matrix();
            if (!this.hideOverlay) {
                clearOverlay();
                canvas.drawColor(Color.TRANSPARENT);
            }
        } else if (this.mode == 30) {
            if (this.flashing) {
                if (this.counting) {
                    width = this.redSight.getWidth() / 2;
                    height = this.redSight.getHeight() / 2;
                    canvas.drawBitmap(this.redSight, (float)(this.sightRect.left - (width - 150)), (float)(this.sightRect.top - (height - 150)), null);
                    canvas.drawRect((float)(this.sightRect.centerX() - (this.boxSize / 2)), (float)(this.sightRect.centerY() - (this.boxSize / 2)), (float)(this.sightRect.centerX() + (this.boxSize / 2)), (float)(this.sightRect.centerY() + (this.boxSize / 2)), this.rectPaint);
                    this.targetFound = false;
                } else if (this.pointers.size() > 0) {
                    width = this.scaledSight.getWidth() / 2;
                    height = this.scaledSight.getHeight() / 2;
                    canvas.drawBitmap(this.scaledSight, (float)(this.sightRect.left - (width - 150)), (float)(this.sightRect.top - (height - 150)), this.dimPaint);
                    this.targetFound = false;
                } else {
                    width = this.blueSight.getWidth() / 2;
                    height = this.blueSight.getHeight() / 2;
                    canvas.drawBitmap(this.blueSight, (float)(this.sightRect.left - (width - 150)), (float)(this.sightRect.top - (height - 150)), null);
                    this.targetFound = true;
                }
                // Only an unlocked view that just drew the blue sight resets its matrix and,
                // unless hideOverlay is set, calls clearOverlay.
                if (!this.locked && this.targetFound) {
                    this.matrix = new Matrix();
                    if (!this.hideOverlay) {
                        clearOverlay();
                        canvas.drawColor(Color.TRANSPARENT);
                    }
                }
            } else {
                canvas.drawColor(Color.TRANSPARENT);
                this.matrix = new Matrix();
                if (!this.hideOverlay) {
                    clearOverlay();
                }
            }
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(MotionEvent motionEvent) {
        Rect rect;
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.pointers.clear();
                if (!this.sightRect.contains(x, y)) {
                    return false;
                }
                this.pointers.put(motionEvent.getPointerId(0), this.sightRect);
                // The grab offset keeps the same point of the sight under the finger while it
                // moves.
                this.touchOffsetX = x - this.sightRect.left;
                this.touchOffsetY = y - this.sightRect.top;
                break;
            case MotionEvent.ACTION_UP:
                // Clearing pointers makes the next onDraw switch from the dimmed sight back to the
                // blue one.
                this.pointers.clear();
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // The old bounds are copied before the move so the union covers both the vacated
                // area and the new one; each move resets the size to 300 by 300.
                rect = new Rect(this.sightRect);
                this.sightRect.left = x - this.touchOffsetX;
                this.sightRect.top = y - this.touchOffsetY;
                this.sightRect.right = this.sightRect.left + 300;
                this.sightRect.bottom = this.sightRect.top + 300;
                rect.union(this.sightRect);
                invalidate(rect);
                invalidate();
                break;
        }
        return true;
    }

    public UFOFaceView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        loadSights(context);
        initLayout(context);
    }

    /**
     * Hooks around each capture: beforeCapture runs just before takePictureWithLocation, and
     * afterSightCapture runs just after it, only in mode 30.
     */
    public interface Callback {
        void beforeCapture();

        void afterSightCapture();
    }
}
