/*
 * Gives press feedback to a RotateImageView. While the view is clickable or long-clickable, down
 * darkens its drawable with a gray multiply tint, and up or cancel multiplies by white, which
 * leaves colours unchanged. Its listener gets onPress on down and onRelease on up, but nothing on
 * cancel.
 */
package com.galnovio.wonderfie.view.rotateimageview;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

class RotateTouchListener implements View.OnTouchListener {
    final RotateImageView rotateView;

    RotateTouchListener(RotateImageView view) {
        this.rotateView = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (rotateView.isClickable() || rotateView.isLongClickable()) {
                RotateImageView.applyColorFilter(rotateView, Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }

            if (rotateView.listener != null) {
                rotateView.listener.onPress();
            }
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (rotateView.isClickable() || rotateView.isLongClickable()) {
                RotateImageView.applyColorFilter(rotateView, Color.WHITE, PorterDuff.Mode.MULTIPLY);
            }

            if (rotateView.listener != null) {
                rotateView.listener.onRelease();
            }
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            if ((rotateView.isClickable() || rotateView.isLongClickable())) {
                RotateImageView.applyColorFilter(rotateView, Color.WHITE, PorterDuff.Mode.MULTIPLY);
            }
        }
        // False leaves the event unconsumed, so the view's own touch and click handling still
        // runs.
        return false;
    }
}
