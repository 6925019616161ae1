/*
 * Passes each touch to BookActivity.onLayerTouch first, and toggles the activity's bars only when
 * that call returns false.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.MotionEvent;

import com.galnovio.wonderfie.view.TouchEventListener;

class BookActivityTouchListener implements TouchEventListener {
    final BookActivity owner;

    BookActivityTouchListener(BookActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onTouchEvent(MotionEvent motionEvent) {
        if (!BookActivity.onLayerTouch(owner, motionEvent)) {
            owner.toggleBars();
        }
    }
}
