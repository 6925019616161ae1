/*
 * Forwards each page change from the book view to BookActivity.setCurrentPage; reaching an edge is
 * ignored.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.view.bookview.BookView;

class BookActivityPageListener implements BookView.PageListener {
    final BookActivity owner;

    BookActivityPageListener(BookActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onPageChanged(int page) {
        BookActivity.setCurrentPage(owner, page);
    }

    @Override
    public void onEdgeReached(boolean hasNext) {
    }
}
