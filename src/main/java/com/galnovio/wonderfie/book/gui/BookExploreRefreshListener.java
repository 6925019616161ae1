/*
 * Answers a swipe-to-refresh by reloading the fragment's books with true for both loadBooks flags,
 * where the reload button passes false for both.
 */
package com.galnovio.wonderfie.book.gui;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

class BookExploreRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final BookExploreFragment fragment;

    BookExploreRefreshListener(BookExploreFragment bookExploreFragment) {
        this.fragment = bookExploreFragment;
    }

    @Override
    public void onRefresh() {
        BookExploreFragment.loadBooks(this.fragment, true, true);
    }
}
