/*
 * Reloads the fragment's books when the reload control is released, passing false for both
 * loadBooks flags rather than the true, true of a swipe refresh.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.view.PressListener;

class BookExploreReloadListener implements PressListener {
    final BookExploreFragment fragment;

    BookExploreReloadListener(BookExploreFragment bookExploreFragment) {
        this.fragment = bookExploreFragment;
    }

    @Override
    public void onRelease() {
        BookExploreFragment.loadBooks(this.fragment, false, false);
    }
}
