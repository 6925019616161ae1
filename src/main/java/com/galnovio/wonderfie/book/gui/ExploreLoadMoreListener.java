/*
 * On release, calls BookExploreByCgFragment.loadBooks with both flags false, whereas
 * ExploreRefreshListener passes true, true and sets refreshing first.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.view.PressListener;

class ExploreLoadMoreListener implements PressListener {

    final BookExploreByCgFragment fragment;

    ExploreLoadMoreListener(final BookExploreByCgFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRelease() {
        BookExploreByCgFragment.loadBooks(fragment, false, false);
    }
}
