package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

class BookCounterCallback implements LoadCallback {
    final BookCommentActivity activity;

    BookCounterCallback(BookCommentActivity paramBookCommentActivity) {
        activity = paramBookCommentActivity;
    }

    public void onLoaded(LoadResult paramLoadResult) {
        if (!paramLoadResult.hasError()) {
            Object localObject = paramLoadResult.getData();
            // The data is cast to BookCounter, so a result carrying another type throws
            // ClassCastException.
            this.activity.showCounter((BookCounter) localObject);
        }
    }
}
