/*
 * Draws the drawable rotated about the view centre and turns it to new angles at a fixed 270
 * degrees per second. rotateTo sets a target, picks the shorter direction and an end time, then
 * invalidates. Each onDraw works out the angle from the elapsed time and invalidates again until
 * the end time, then snaps to the target. RotateTouchListener shares the tint helper and the
 * listener field.
 */
package com.galnovio.wonderfie.view.rotateimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

public class RotateImageView extends TwoStateImageView {
    private int mCurrentAngle = 0;
    private int mStartAngle = 0;
    private int mTargetAngle = 0;
    private boolean mClockwise = false;
    private boolean mAnimate = true;
    private long mAnimationStartTime = 0;
    private long mAnimationEndTime = 0;
    /**
     * Called by RotateTouchListener on press and release; null means no callbacks.
     */
    RotateListener listener;

    public static interface RotateListener {
        public void onPress();

        public void onRelease();
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(new RotateTouchListener(this));
    }

    /**
     * Package-private so RotateTouchListener can tint the drawable; does nothing without one.
     */
    static void applyColorFilter(RotateImageView view, int color, PorterDuff.Mode mode) {
        if (view.getDrawable() != null) {
            view.getDrawable().setColorFilter(color, mode);
        }
    }

    public void rotateTo(int degree, boolean animation) {
        mAnimate = animation;
        // Normalize to 0..359: 370 becomes 10 and -90 becomes -90 + 360 = 270.
        if (degree >= 0) {
            degree %= 360;
        } else {
            degree = degree % 360 + 360;
        }
        if (degree == mTargetAngle)
            return;
        mTargetAngle = degree;
        if (mAnimate) {
            mStartAngle = mCurrentAngle;
            mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();
            // Take the shorter arc: 350 to 10 gives -340 + 360 = 20, clockwise; 10 to 350 gives
            // 340 - 360 = -20, counter-clockwise.
            int delta = mTargetAngle - mCurrentAngle;
            if (delta < 0)
                delta += 360;
            if (delta > 180)
                delta -= 360;
            mClockwise = (delta >= 0);
            // Duration at 270 degrees per second: 20 degrees takes 20 * 1000 / 270 = 74 ms.
            mAnimationEndTime = mAnimationStartTime + Math.abs(delta) * 1000 / 270;
        } else { // set immediately
            mCurrentAngle = degree;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Make sure we have a drawable to show
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Make sure neither bound is 0, to avoid division by 0
        Rect bounds = drawable.getBounds();
        int w = bounds.right - bounds.left;
        int h = bounds.bottom - bounds.top;

        if (w == 0 || h == 0)
            return; // nothing to draw

        // Draw
        if (mCurrentAngle != mTargetAngle) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            // Angle comes from elapsed time, not from a per-frame step, so slow frames don't slow
            // the turn. Past the end time it snaps exactly to the target.
            if (time < mAnimationEndTime) {
                int timeDiff = (int) (time - mAnimationStartTime);
                int angleDiff = 270 * timeDiff / 1000;
                if (!mClockwise)
                    angleDiff = -angleDiff;
                mCurrentAngle = mStartAngle + angleDiff;
                // Wrap back into 0..359: starting at 10 and turning 20 counter-clockwise gives -10
                // % 360 + 360 = 350.
                mCurrentAngle = mCurrentAngle >= 0 ? mCurrentAngle % 360 : mCurrentAngle % 360 + 360;
                invalidate();
            } else {
                mCurrentAngle = mTargetAngle;
            }
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();

        int width = getWidth() - left - right;
        int height = getHeight() - top - bottom;
        int count = canvas.save();

        // Only FIT_CENTER content larger than the padded area shrinks, by the smaller ratio so
        // both sides fit.
        if (getScaleType() == ScaleType.FIT_CENTER && (width < w || height < h)) {
            float scale = Math.min((float) width / w, (float) height / h);
            canvas.scale(scale, scale, (float) width / 2, (float) height / 2);
        }
        // Centre, rotate, then shift by half the drawable so its centre sits on the view centre;
        // restoreToCount undoes it all.
        canvas.translate(left + width / 2, top + height / 2);
        canvas.rotate(-mCurrentAngle); // the canvas is the CCW
        canvas.translate(-w / 2, -h / 2);
        drawable.draw(canvas);
        canvas.restoreToCount(count);
    }
}
