/*
 * Lets children of a RelativeLayout be dragged with ViewDragHelper along the axes their DragTag
 * allows. Touch events are intercepted and passed to the helper. The helper asks the inner
 * callback whether a child can be captured, how far it may move and where to clamp it. When a
 * dragged child is released, the callback hands it to the drop listener.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.customview.widget.ViewDragHelper;

import app.camera.overlay.MidpointController;

public class DragRelativeLayout extends RelativeLayout {
    /**
     * Declared before dragHelper because field initializers run in order, and create needs the
     * callback to exist already.
     */
    private ViewDragHelper.Callback dragCallback = new DragCallback();
    private ViewDragHelper dragHelper = ViewDragHelper.create(this, 1.0f, dragCallback);

    public interface DropListener {
        void onDragged(View view);
    }

    /**
     * usage:<br/>
     * <br/>
     * <code>
     * ...<br/>
     * view.setTag(new DragTag(true, true));<br/>
     * ...
     * </code>
     */
    public static class DragTag {
        public DragTag(boolean hd, boolean vd) {
            horizontalDrag = hd;
            verticalDrag = vd;
        }

        /**
         * Axis flags read by the callback. A view with both flags false, or with no DragTag at
         * all, cannot be captured.
         */
        boolean horizontalDrag;
        boolean verticalDrag;
    }

    private DropListener dropListener;

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public DragRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The helper takes the gesture from the child once a drag on a capturable child passes its
        // touch slop.
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this layout, so the helper sees
        // the whole drag.
        return true;
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            Object tag = child.getTag();
            // A locked axis returns left - dx, which is the child's current left, so the child
            // does not move along that axis.
            if (tag != null && tag instanceof DragTag && !((DragTag) tag).horizontalDrag) {
                return left - dx;
            }

            final int leftBound = getPaddingLeft();
            // The right bound subtracts the left padding again, so the child keeps that distance
            // from both edges. Example: width 1000, child 200 and left padding 20 give bounds 20
            // to 780, so a requested left of 850 becomes 780.
            final int rightBound = getWidth() - child.getWidth() - leftBound;
            int newLeft = Math.min(Math.max(left, leftBound), rightBound);

            return newLeft;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            Object tag = child.getTag();
            if (tag != null && tag instanceof DragTag && !((DragTag) tag).verticalDrag) {
                return top - dy;
            }

            final int topBound = getPaddingTop();
            // Same rule on the vertical axis, using the top padding for both edges.
            final int bottomBound = getHeight() - child.getHeight() - topBound;
            int newTop = Math.min(Math.max(top, topBound), bottomBound);

            return newTop;
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            Object tag = child.getTag();
            if (tag != null && tag instanceof DragTag) {
                DragTag dragTag = (DragTag) tag;
                if (dragTag.horizontalDrag || dragTag.verticalDrag) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            Object tag = child.getTag();
            if (tag != null && tag instanceof DragTag && ((DragTag) tag).horizontalDrag) {
                // A nonzero range lets ViewDragHelper count movement along this axis when checking
                // slop; locked axes return 0.
                return getMeasuredWidth() - child.getMeasuredWidth();
            } else {
                return 0;
            }
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            Object tag = child.getTag();
            if (tag != null && tag instanceof DragTag && ((DragTag) tag).verticalDrag) {
                return getMeasuredHeight() - child.getMeasuredHeight();
            } else {
                return 0;
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            // The listener must be a MidpointController, because it is cast to that type before
            // onDragged is called.
            if (dropListener != null) {
                ((MidpointController)dropListener).onDragged(releasedChild);
            }
        }
    }
}
