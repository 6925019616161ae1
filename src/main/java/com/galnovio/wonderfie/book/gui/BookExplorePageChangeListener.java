/*
 * Records the current page in the detail activity. It keeps the title and bottom bars visible on
 * the first and last page and hidden on inner pages. array supplies the page count, so page
 * array.length() - 1 is the last one; in a one-page book, page 0 is both.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;

import com.galnovio.wonderfie.view.bookview.BookView;

import org.json.JSONArray;

class BookExplorePageChangeListener implements BookView.PageListener {
    final BookExploreDetailActivity owner;
    final JSONArray array;

    BookExplorePageChangeListener(BookExploreDetailActivity owner, JSONArray array) {
        this.owner = owner;
        this.array = array;
    }

    @Override
    public void onPageChanged(int page) {
        owner.currentPage = page;
        // Bars are shown on the first and last page and hidden in between
        if (page == 0 || page == array.length() - 1) {
            // The toggle runs only when both bars are GONE here, or both VISIBLE below. If only
            // one bar is in that state, nothing changes.
            if (owner.titleLayout.getVisibility() == View.GONE && owner.bottomFragment.getBottomLayout().getVisibility() == View.GONE) {
                BookExploreDetailActivity.toggleTitleBar(owner);
            }
        } else {
            if (owner.titleLayout.getVisibility() == View.VISIBLE && owner.bottomFragment.getBottomLayout().getVisibility() == View.VISIBLE) {
                BookExploreDetailActivity.toggleTitleBar(owner);
            }
        }
    }

    @Override
    public void onEdgeReached(boolean hasNext) {
    }
}
