/*
 * Carries an upload task's failure details onto the UI thread, where run passes them unchanged to
 * UploadTask.handleFailure.
 */
package com.galnovio.wonderfie.book.sync;

import android.os.Message;

import com.galnovio.wonderfie.loader.LoadResult;

class UploadFailureRunnable implements Runnable {
    final BookUploadManager.UploadTask task;
    final int result;
    final LoadResult response;
    final Message message;

    UploadFailureRunnable(BookUploadManager.UploadTask task, int result, LoadResult response, Message message) {
        this.task = task;
        this.result = result;
        this.response = response;
        this.message = message;
    }

    @Override
    public void run() {
        BookUploadManager.UploadTask.handleFailure(task, result, response, message);
    }
}
