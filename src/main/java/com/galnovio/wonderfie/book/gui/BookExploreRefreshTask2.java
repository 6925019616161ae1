/*
 * Starts a full refresh of the explore list. It shows the spinner, fills the list from
 * AlbumList.fetchAlbums() in replace mode, then requests a fresh page through loadBooks.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.book.store.AlbumList;

/**
 * 刷新任务
 */
class BookExploreRefreshTask2 implements Runnable {
    final BookExploreFragment fragment;

    BookExploreRefreshTask2(BookExploreFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        fragment.refreshLayout.setRefreshing(true);
        BookExploreFragment.updateBooks(fragment, AlbumList.fetchAlbums(), true);
        BookExploreFragment.loadBooks(fragment, true, false);
    }
}
