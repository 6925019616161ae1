/*
 * Gives a MyImageView press feedback through touch events. On down, a clickable or long-clickable
 * view gets JsonUtils.tintGray, and the view's touchListener hears onPress. On up, the view gets
 * tintWhite and the listener hears onRelease. Cancel only restores the tint.
 */
package com.galnovio.wonderfie.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.wonderfie.image.JsonUtils;

class PressTouchListener implements View.OnTouchListener {
    final MyImageView view;

    PressTouchListener(MyImageView imageView) {
        this.view = imageView;
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View v, MotionEvent event) {
        // Action 0 is MotionEvent.ACTION_DOWN, 1 is ACTION_UP and 3 is ACTION_CANCEL.
        if (event.getAction() == 0) {
            if (this.view.isClickable() || this.view.isLongClickable()) {
                JsonUtils.tintGray(((ImageView) v));
            }
            if (this.view.touchListener != null) {
                this.view.touchListener.onPress();
            }
        }
        if (event.getAction() == 1) {
            if (this.view.isClickable() || this.view.isLongClickable()) {
                JsonUtils.tintWhite(((ImageView) v));
            }
            if (this.view.touchListener != null) {
                this.view.touchListener.onRelease();
            }
        }
        // On cancel the tint is restored but onRelease is not sent, so the listener can see an
        // onPress with no matching release.
        if (event.getAction() == 3 && (this.view.isClickable() || this.view.isLongClickable())) {
            JsonUtils.tintWhite(((ImageView) v));
        }
        // Returning false leaves the event unconsumed, so the view's own click and long-click
        // handling still runs.
        return false;
    }
}
