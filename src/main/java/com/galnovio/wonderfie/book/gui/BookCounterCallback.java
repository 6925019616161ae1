/*
 * Takes a finished load and, if it has no error, casts its data to BookCounter and passes it to
 * the owning BookCommentActivity to display.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

class BookCounterCallback implements LoadCallback {
    final BookCommentActivity activity;

    BookCounterCallback(BookCommentActivity activity) {
        this.activity = activity;
    }

    public void onLoaded(LoadResult loadResult) {
        // An errored result is dropped without notice, so the counter keeps what it last showed.
        if (!loadResult.hasError()) {
            Object data = loadResult.getData();
            this.activity.showCounter((BookCounter) data);
        }
    }
}
