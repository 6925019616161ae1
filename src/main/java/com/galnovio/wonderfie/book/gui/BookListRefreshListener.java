/*
 * Swipe-to-refresh hook: each pull calls BookListFragment.loadBooks, which reloads the fragment's
 * book list.
 */
package com.galnovio.wonderfie.book.gui;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

class BookListRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    final BookListFragment fragment;

    BookListRefreshListener(final BookListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.loadBooks();
    }

}
