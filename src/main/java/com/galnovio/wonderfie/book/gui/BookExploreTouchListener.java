/*
 * Sends each touch on the detail page to handleBookClick, and toggles the title bar only when that
 * call returns false.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.MotionEvent;

import com.galnovio.wonderfie.view.TouchEventListener;

class BookExploreTouchListener implements TouchEventListener {
    final BookExploreDetailActivity owner;

    BookExploreTouchListener(BookExploreDetailActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onTouchEvent(MotionEvent motionEvent) {
        if (!BookExploreDetailActivity.handleBookClick(owner, motionEvent)) {
            BookExploreDetailActivity.toggleTitleBar(owner);
        }
    }
}
