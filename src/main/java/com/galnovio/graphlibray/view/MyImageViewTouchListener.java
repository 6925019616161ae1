/*
 * Gives a MyImageView press feedback: on press it tints the touched image gray and calls the
 * view's onPress callback, on release it tints it white and calls onRelease, and on cancel it only
 * tints it white. Tinting happens only when the view accepts clicks or long clicks; the callbacks
 * fire whenever a touch listener is set.
 */
package com.galnovio.graphlibray.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.wonderfie.image.JsonUtils;

class MyImageViewTouchListener implements View.OnTouchListener {
    final MyImageView view;

    MyImageViewTouchListener(MyImageView view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // 按下
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The parameter named view shadows the field, so this.view is the MyImageView while
            // view is the touched widget that gets tinted.
            if (this.view.isClickable() || this.view.isLongClickable()) {
                JsonUtils.tintGray((ImageView) view);
            }
            if (null != this.view.touchListener) {
                this.view.touchListener.onPress();
            }
        }
        // 释放
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (this.view.isClickable() || this.view.isLongClickable()) {
                JsonUtils.tintWhite((ImageView) view);
            }
            if (null != this.view.touchListener) {
                this.view.touchListener.onRelease();
            }
        }
        // 取消
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Cancel restores the white tint but sends no onRelease.
            if (this.view.isClickable() || this.view.isLongClickable()) {
                JsonUtils.tintWhite((ImageView) view);
            }
        }

        // Returning false leaves the event unconsumed, so normal click and long-click handling
        // still runs.
        return false;
    }
}
