/*
 * Flip-mode twin of CurlFlipListener: an overflip at either end shows the matching toast and
 * reports the edge to the PageListener, unless the activity is gone or finishing.
 */
package com.galnovio.wonderfie.view.bookview;

import com.galnovio.wonderfie.view.filpview.FlipView;
import com.galnovio.wonderfie.view.filpview.OverFlipMode;

class FlipEdgeListener implements FlipView.OverFlipListener {
    final BookView bookView;

    FlipEdgeListener(BookView bookView) {
        this.bookView = bookView;
    }

    @Override
    public void onOverFlip(FlipView v, OverFlipMode card, boolean firstEdge, float x, float y) {
        if (this.bookView.activity == null
                || this.bookView.activity.isFinishing()) {
            return;
        }
        BookView.showEdgeToast(bookView, firstEdge);
        if (bookView.pageListener != null) {
            bookView.pageListener.onEdgeReached(firstEdge);
        }
    }
}
