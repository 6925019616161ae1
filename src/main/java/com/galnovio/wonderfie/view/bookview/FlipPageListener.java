/*
 * Updates BookView's page label and notifies the PageListener each time the flip view settles on a
 * page; goToPage only calls flipTo in flip mode and leaves this reporting to the flip view.
 */
package com.galnovio.wonderfie.view.bookview;

import com.galnovio.wonderfie.view.filpview.FlipView;

class FlipPageListener implements FlipView.OnFlipListener {
    final BookView bookView;

    FlipPageListener(BookView bookView) {
        this.bookView = bookView;
    }

    @Override
    public void onFlippedToPage(FlipView v, int position, long id) {
        bookView.updatePageIndicator(position);
        if (bookView.pageListener != null) {
            bookView.pageListener.onPageChanged(position);
        }
    }
}
