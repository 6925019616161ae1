/*
 * A swipe-to-refresh calls loadBooks with both flags true.
 */
package com.galnovio.wonderfie.book.gui;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

class ExploreRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    final BookExploreByCgFragment fragment;

    ExploreRefreshListener(final BookExploreByCgFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        // refreshing is set before the load starts, so it is already true for everything loadBooks
        // does.
        fragment.refreshing = true;
        BookExploreByCgFragment.loadBooks(fragment, true, true);
    }
}
