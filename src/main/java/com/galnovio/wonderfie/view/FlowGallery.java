/*
 * Draws a Gallery as a cover flow. The selected child is drawn flat, and every other child is
 * rotated around its vertical axis and moved in depth by a Camera transform, more the farther it
 * sits from the center. onSizeChanged computes that center, and a fling moves the selection by one
 * item through a key event.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class FlowGallery extends Gallery {

    private Camera camera = new Camera();
    private int maxRotation = 45;
    private int centerX;// horizontal center of the content area
    private int zOffset = -120;

    public FlowGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean transformed;
        if (getSelectedView() != child) {
            int transformSaveCount = canvas.save();
            Matrix imageMatrix = new Matrix();
            camera.save();
            camera.translate(0, 0, -zOffset);
            final int halfWidth = child.getLeft() + (child.getWidth() >> 1);
            final int halfHeight = child.getHeight() >> 1;
            // The angle grows with distance from the center, measured in child widths. Example:
            // center 540, child center 340 and width 200 give 200 / 200 * 45 = 45 degrees, while a
            // child center of 440 gives 22.
            int rotationAngle = (int) ((float) (centerX - halfWidth) / (float) child.getMeasuredWidth()
                    * (float) maxRotation);
            if (Math.abs(rotationAngle) > maxRotation) {
                rotationAngle = (rotationAngle < 0) ? -maxRotation : maxRotation;
            }
            int value = Math.abs(rotationAngle);

            if (value < maxRotation) {
                // This step adds |angle| * 1.5 and cancels the earlier -zOffset push, so the net
                // depth is |angle| * 1.5. Angle 22 gives 120 + 33 - 120 = 33. At the full 45
                // degrees the step is skipped and the depth stays at 120.
                float zoomAmount = (float) (Math.abs(rotationAngle) * 1.5 + zOffset);
                camera.translate(0, 0, zoomAmount);
            }

            camera.rotateY(rotationAngle);
            camera.getMatrix(imageMatrix);
            // The pre and post translations move the pivot to the child's center, so the child
            // turns in place rather than around the canvas origin.
            imageMatrix.preTranslate(-halfWidth, -halfHeight);
            imageMatrix.postTranslate(halfWidth, halfHeight);
            camera.restore();

            canvas.concat(imageMatrix);
            transformed = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(transformSaveCount);
        } else {
            transformed = super.drawChild(canvas, child, drawingTime);
        }
        return transformed;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean willBeLeftFling = (e2.getX() > e1.getX());
        // A rightward finger movement maps to D-pad left, the previous item, so one fling moves
        // exactly one item regardless of speed.
        onKeyDown((willBeLeftFling) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Center of the content area between the paddings. For example, width 1080 with left
        // padding 40 and right padding 0 gives 520 + 40 = 560.
        int centerOfView = ((getWidth() - getPaddingLeft() - getPaddingRight()) / 2) + getPaddingLeft();
        centerX = centerOfView;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Exceptions thrown by the Gallery's touch handling are printed, and the event is
            // reported as unhandled instead of propagating.
            return super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
