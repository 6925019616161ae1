/*
 * Turns raw touch events on a TouchImageView into drag panning and click detection, writing
 * directly into the view's shared fields (matrix, mode, last, start) and helpers. Every event goes
 * to the scale detector first, and the result is pushed back with setImageMatrix.
 */
package com.torrodor.displayingbitmaps.util;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

class ImageTouchListener implements android.view.View.OnTouchListener{
    final TouchImageView view;
    ImageTouchListener(TouchImageView view) {
        this.view=view;}

    @Override
    public boolean onTouch(View v, MotionEvent rawEvent) {
        // Feeding the detector first lets a pinch start call onScaleBegin, which sets mode to
        // ZOOM, so the ACTION_MOVE branch below stops panning while two fingers scale.
        view.scaleDetector.onTouchEvent(rawEvent);
        PointF curr = new PointF(rawEvent.getX(), rawEvent.getY());

        switch (rawEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                // start is the gesture origin used for click detection on ACTION_UP, while last
                // moves with each ACTION_MOVE.
                view.last.set(curr);
                view.start.set(view.last);
                view.mode = TouchImageView.DRAG;
                break;

            case MotionEvent.ACTION_MOVE:
                if (view.mode == TouchImageView.DRAG) {
                    // The delta is measured from the previous move point, not from start, so each
                    // move adds only the finger's new motion to the matrix.
                    float deltaX = curr.x - view.last.x;
                    float deltaY = curr.y - view.last.y;
                    // Drag only along axes where the scaled image is larger than the view
                    float fixTransX = view.origWidth * view.currentScale <= view.viewWidth ? 0 : deltaX;
                    float fixTransY = view.origHeight * view.currentScale <= view.viewHeight ? 0 : deltaY;

                    view.matrix.postTranslate(fixTransX, fixTransY);
                    // After the raw translation, fixTranslation pulls the image back so it never
                    // leaves the allowed range on either axis.
                    view.fixTranslation();
                    view.last.set(curr.x, curr.y);
                }
                break;

            case MotionEvent.ACTION_UP:
                view.mode = TouchImageView.NONE;
                // A tap is a release less than CLICK (3) px from the down point on both axes; for
                // example, moving 2 px across and 1 px down clicks, but moving 3 px does not.
                int xDiff = (int) Math.abs(curr.x - view.start.x);
                int yDiff = (int) Math.abs(curr.y - view.start.y);
                if (xDiff < TouchImageView.CLICK && yDiff < TouchImageView.CLICK)
                    view.performClick();
                break;

            // Lifting one of two fingers ends the gesture, and the remaining finger cannot pan
            // until a new ACTION_DOWN sets DRAG again.
            case MotionEvent.ACTION_POINTER_UP:
                view.mode = TouchImageView.NONE;
                break;
            default:
                break;
        }

        // Both this listener and the scale listener change the same matrix, so it is reapplied
        // after every event.
        view.setImageMatrix(view.matrix);
        // return true if the event was handled
        view.invalidate();
        // Returning true for every action keeps the rest of each gesture coming to this listener.
        return true;
    }
}
