/*
 * Runnable whose run() calls BookTagSync.ensureTagsSynced(); BookTagRequest starts it on a new
 * thread.
 */
package com.galnovio.wonderfie.book.handler;

import com.galnovio.wonderfie.book.sync.BookTagSync;

class BookSyncRunnable implements Runnable {
    @Override
    public void run() {
        BookTagSync.getInstance().ensureTagsSynced();
    }

    BookSyncRunnable(BookTagRequest bookTagRequest) {
        super();
    }
}
