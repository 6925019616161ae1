/*
 * Draws a slide switch from five bitmaps and keeps its own checked flag in place of the CheckBox
 * one. The mask bitmap limits the bottom strip through SRC_IN, and the frame and thumb are drawn
 * over it. A touch drags the thumb between minPos and maxPos. On release, a short tap posts a
 * click, and any other release animates toward the side chosen during the drag. Each animation
 * frame is sent through UiHandler every 16 ms until the thumb reaches an end.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CheckBox;

import com.galnovio.wonderfiebasic.R;

/**
 * A customized checkbox which has slide effect when its state changes.
 * 
 * <p>
 * The styles of the button are defined in the inner resources of Wonderfie.
 * 
 */
public class SwitchButton extends CheckBox {
    /**
     * Used as the layer alpha in onDraw; setEnabled sets it to 255 or 127, so a disabled switch
     * draws half transparent.
     */
    private int alpha = 255;
    /**
     * Starts false, so the constructor places the thumb at minPos.
     */
    private boolean checked;
    /**
     * Set while the listener runs, so a setChecked call made from inside the listener updates the
     * state without notifying the listener again.
     */
    private boolean notifying;
    private OnCheckedChangeListener checkedListener;

    private Handler uiHandler = new UiHandler();
    private ClickRunner clickRunner;
    
    private Paint paint = new Paint();;
    private RectF bounds;
    private float top;
    /**
     * Sum of the pressed-state duration and the tap timeout; a release sooner than this can count
     * as a tap.
     */
    private int tapTimeout;

    private PorterDuffXfermode xfermode;

    private Bitmap bottomBitmap;
    private Bitmap pressedBitmap;
    private Bitmap unpressedBitmap;
    private Bitmap frameBitmap;
    private Bitmap maskBitmap;
    private Bitmap currentBitmap;

    private float thumbWidth;
    private float maskWidth;
    private float maskHeight;
    /**
     * thumbPos is the thumb's centre x; drawX is its left edge, thumbWidth / 2 smaller.
     */
    private float thumbPos;
    private float drawX;
    private float minPos;
    private float maxPos;
    private float startThumbPos;
    /**
     * Animation speed in pixels per second, converted from 350 dp.
     */
    private float slideDistance;

    private ViewParent parent;
    private float downX;
    private float downY;
    private int touchSlop;
    /**
     * Recomputed on every move, and read on release to choose the side the thumb animates to.
     */
    private boolean pendingChecked;
    private boolean animating;
    /**
     * Signed speed in pixels per second: positive toward maxPos, negative toward minPos.
     */
    private float animVelocity;
    private float animPosition;

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setColor(Color.WHITE);
        Resources res = context.getResources();
        int pressedDelay = ViewConfiguration.getPressedStateDuration();
        int tapDelay = ViewConfiguration.getTapTimeout();
        tapTimeout = pressedDelay + tapDelay;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        bottomBitmap = BitmapFactory.decodeResource(res, R.drawable.switchbutton_bottom);
        pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.switchbutton_pressed);
        unpressedBitmap = BitmapFactory.decodeResource(res, R.drawable.switchbutton_unpressed);
        frameBitmap = BitmapFactory.decodeResource(res, R.drawable.switchbutton_frame);
        maskBitmap = BitmapFactory.decodeResource(res, R.drawable.switchbutton_mask);
        currentBitmap = unpressedBitmap;
        thumbWidth = pressedBitmap.getWidth();
        maskWidth = maskBitmap.getWidth();
        maskHeight = maskBitmap.getHeight();
        // The thumb centre stays half a thumb from each edge of the mask; a 40 px thumb on a 100
        // px mask gives a range of 20 to 80.
        minPos = thumbWidth / 2;
        maxPos = maskWidth - minPos;
        thumbPos = checked ? maxPos : minPos;
        drawX = toDrawX(thumbPos);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Adding 0.5 before the cast rounds to the nearest pixel; at density 2 this is 700 px per
        // second.
        slideDistance = (int) (350 * metrics.density + 0.5f); // 350dp per second
        top = 0;
        bounds = new RectF(0, top, maskBitmap.getWidth(), maskBitmap.getHeight() + top);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    private float toDrawX(float thumbX) {
        return thumbX - thumbWidth / 2;
    }

    /**
     * Starts from the current thumbPos, so an animation can begin mid-drag; the first step runs at
     * once and later steps are posted.
     */
    private void animateTo(boolean checked) {
        animating = true;
        animVelocity = checked ? slideDistance : -slideDistance;
        animPosition = thumbPos;
        new FrameStepper().run();
    }

    /** Single animation step */
    static void stepAnimation(SwitchButton button) {
        // The 16 matches the 16 ms frame delay in postFrame; at 700 px/s each step moves 11.2 px.
        float animDistance = button.animVelocity * 16 / 1000;
        float pos = button.animPosition = button.animPosition + animDistance;
        // Reaching either end clamps the position and clears animating, which ends the
        // FrameStepper loop.
        if (pos >= button.maxPos) {
            button.animating = false;
            pos = button.animPosition = button.maxPos;
            button.postDelayed(new SetCheckedTask(button, true), 10L);
        } else if (pos <= button.minPos) {
            button.animating = false;
            pos = button.animPosition = button.minPos;
            button.postDelayed(new SetCheckedTask(button, false), 10L);
        }
        button.thumbPos = pos;
        float drawX = button.toDrawX(pos);
        button.drawX = drawX;
        button.invalidate();
    }

    private class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what 1000 are handled; these carry the Runnable to run.
            switch (msg.what) {
            case 1000:
                if (msg.obj != null) {
                    Runnable r = (Runnable) msg.obj;
                    r.run();
                }
                break;
            }
        }
    }

    public void postFrame(Runnable r) {
        Message msg = new Message();
        msg.what = 1000;
        msg.obj = r;
        uiHandler.sendMessageDelayed(msg, 16L);
    }

    private final class FrameStepper implements Runnable {
        @Override
        public void run() {
            // Once stepAnimation clears animating, the next run returns without posting, which
            // stops the loop.
            if (!animating) return;
            SwitchButton.stepAnimation(SwitchButton.this);
            postFrame(this);
        }
    }

    private final class ClickRunner implements Runnable {
        @Override
        public void run() {
            performClick();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The layer makes SRC_IN act only on this switch's pixels, and the layer alpha fades every
        // bitmap at once.
        int saveCount = canvas.saveLayerAlpha(bounds, alpha, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        // The mask must be drawn first, because SRC_IN keeps the bottom strip only where the mask
        // is opaque.
        canvas.drawBitmap(maskBitmap, 0, top, paint);
        paint.setXfermode(xfermode);
        canvas.drawBitmap(bottomBitmap, drawX, top, paint);
        // The xfermode is cleared so the frame and thumb draw normally over the clipped strip.
        paint.setXfermode(null);
        canvas.drawBitmap(frameBitmap, 0, top, paint);
        canvas.drawBitmap(currentBitmap, drawX, top, paint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both size specs are ignored; the size is the mask's, and height gains nothing while top
        // is 0.
        int w = (int) (maskWidth);
        int h = (int) (maskHeight + 2 * top);
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        // These distances are measured from the last down point; they are only used on ACTION_UP.
        float dx = Math.abs(x - downX);
        float dy = Math.abs(y - downY);

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            parent = this.getParent();
            // Keeps a scrolling parent from intercepting the horizontal drag.
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            downX = x;
            downY = y;
            currentBitmap = isEnabled() ? pressedBitmap : unpressedBitmap;
            // The drag starts from the end that matches the checked flag, not from the current
            // thumbPos.
            startThumbPos = checked ? maxPos : minPos;
            break;

        case MotionEvent.ACTION_MOVE:
            long eventTime = event.getEventTime() - event.getDownTime();
            thumbPos = startThumbPos + event.getX() - downX;
            if (thumbPos <= minPos) {
                thumbPos = minPos;
            }
            if (thumbPos >= maxPos) {
                thumbPos = maxPos;
            }
            // The threshold simplifies to (minPos + maxPos) / 2; with a range of 20 to 80, the
            // thumb must pass 50 for the switch to become checked.
            pendingChecked = thumbPos > (minPos - maxPos) / 2 + maxPos;
            drawX = toDrawX(thumbPos);
            break;

        case MotionEvent.ACTION_UP:
            currentBitmap = unpressedBitmap;
            eventTime = event.getEventTime() - event.getDownTime();
            // A tap needs both distances under the slop and a duration under tapTimeout; any other
            // release animates.
            if (dy < touchSlop && dx < touchSlop && eventTime < tapTimeout) {
                if (clickRunner == null) clickRunner = new ClickRunner();
                // If post reports failure, the click runs directly instead.
                if (!post(clickRunner)) {
                    performClick();
                }
            } else {
                animateTo(pendingChecked);
            }
            break;
        }

        invalidate();
        // A disabled switch returns false, so after ACTION_DOWN it gets no further events from the
        // gesture.
        return isEnabled();
    }

    @Override
    public boolean performClick() {
        // Does not call super.performClick; it only starts the animation toward the opposite
        // state.
        animateTo(!checked);
        return true;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current value again does nothing and does not notify the listener.
        if (this.checked == checked) return;
        this.checked = checked;
        thumbPos = this.checked ? maxPos : minPos;
        drawX = toDrawX(thumbPos);
        invalidate();
        if (notifying) return;
        notifying = true;
        if (checkedListener != null) {
            checkedListener.onCheckedChanged(this, checked);
        }
        notifying = false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.alpha = (enabled ? 255 : 127);
        super.setEnabled(enabled);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedListener = listener;
    }

    @Override
    public void toggle() {
        // Moves the thumb straight to the new end, without the slide animation.
        setChecked(!checked);
    }
}
