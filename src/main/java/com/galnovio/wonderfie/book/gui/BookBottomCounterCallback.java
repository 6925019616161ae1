/*
 * Receives the result of a counter load and passes the loaded BookCounter to the fragment for
 * display; an error result does nothing, so the counter already shown stays.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

class BookBottomCounterCallback implements LoadCallback {
    final BookBottomFragment fragment;

    BookBottomCounterCallback(BookBottomFragment bookBottomFragment) {
        this.fragment = bookBottomFragment;
    }

    @Override
    public void onLoaded(LoadResult loadResult) {
        if (!loadResult.hasError()) {
            this.fragment.showCounter((BookCounter) loadResult.getData());
        }
    }
}
