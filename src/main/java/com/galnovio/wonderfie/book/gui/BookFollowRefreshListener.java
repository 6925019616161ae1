/*
 * Links the pull-down gesture of the follow list to BookFollowListFragment.loadFollowList, so each
 * pull reloads the list for the fragment given at construction.
 */
package com.galnovio.wonderfie.book.gui;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 列表下拉刷新
 */
class BookFollowRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final BookFollowListFragment fragment;

    BookFollowRefreshListener(BookFollowListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        BookFollowListFragment.loadFollowList(fragment);
    }
}
