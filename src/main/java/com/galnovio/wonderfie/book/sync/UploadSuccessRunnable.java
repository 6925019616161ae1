/*
 * Posted to the UI thread after a completed upload with no callback; run calls notifySuccess for
 * its task.
 */
package com.galnovio.wonderfie.book.sync;

class UploadSuccessRunnable implements Runnable {
    final BookUploadManager.UploadTask task;

    UploadSuccessRunnable(BookUploadManager.UploadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        BookUploadManager.UploadTask.notifySuccess(task);
    }
}
