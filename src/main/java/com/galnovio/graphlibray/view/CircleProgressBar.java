/*
 * Pie-style progress view: a filled background disc, a wedge sweeping clockwise from twelve
 * o'clock in proportion to progress over maxValue, and an outline ring. setProgress redraws at
 * once, and animateProgress animates from the current value to a target over 500 ms. The colour
 * setters and setMax take effect at the next redraw.
 */
package com.galnovio.graphlibray.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galnovio.wonderfie.image.JsonUtils;

public class CircleProgressBar extends View {
    private Paint backgroundPaint;
    private Paint progressPaint;
    private Paint strokePaint;
    /**
     * With the default of 360, progress maps straight to degrees of sweep.
     */
    private int maxValue = 360;
    private int progress = 0;
    private int progressColor = Color.RED;
    private int backgroundColor = Color.GREEN;
    private int strokeColor = Color.YELLOW;
    /**
     * Pixel width of the ring, also used to pull the ring inside the view's edge.
     */
    private int strokeWidth;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);
        strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        // 1.5 dp passed through JsonUtils.dpToPx and stored as an int.
        strokeWidth = JsonUtils.dpToPx(getContext(), 1.5f);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        strokePaint.setColor(strokeColor);
    }

    public void setMax(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void animateProgress(int targetValue) {
        ValueAnimator animator = ValueAnimator.ofInt(progress, targetValue);
        animator.setDuration(500);
        animator.addUpdateListener(new ProgressAnimatorListener(this));
        animator.start();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        progressPaint.setColor(progressColor);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sweep in degrees: e.g. progress 25 of max 100 gives 90. At zero or below nothing is
        // drawn, background included.
        float end = (float) progress / maxValue * 360;
        if (end > 0) {
            float viewCenterX = getWidth() / 2.0f;
            float viewCenterY = getHeight() / 2.0f;
            // The radius is half the shorter side, so the circle fits the view.
            float r = viewCenterX > viewCenterY ? viewCenterY : viewCenterX;
            RectF rectF = new RectF(viewCenterX - r + 1, viewCenterY - r + 1, viewCenterX + r
                    - 1, viewCenterY + r - 1);
            canvas.drawCircle(viewCenterX, viewCenterY, r - 1, backgroundPaint);
            // 270 degrees is straight up on Android's clockwise angle scale; useCenter true draws
            // a pie wedge rather than an arc line.
            canvas.drawArc(rectF, 270, end, true, progressPaint);
            // Centring the stroke at r minus half its width keeps the whole ring inside the
            // bounds.
            canvas.drawCircle(viewCenterX, viewCenterY, r - strokeWidth / 2.0f, strokePaint);
        }
    }

    /**
     * Recolours only the disc paint; this call does not set the View's own background because it
     * skips super.
     */
    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        backgroundPaint.setColor(backgroundColor);
    }
}
