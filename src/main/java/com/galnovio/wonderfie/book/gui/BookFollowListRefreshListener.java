/*
 * When the press gesture is released, asks BookFollowListFragment to reload its followed books
 * from the server.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.view.PressListener;

class BookFollowListRefreshListener implements PressListener {

    final BookFollowListFragment fragment;

    BookFollowListRefreshListener(final BookFollowListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRelease() {
        BookFollowListFragment.refreshFromServer(fragment);
    }
}
