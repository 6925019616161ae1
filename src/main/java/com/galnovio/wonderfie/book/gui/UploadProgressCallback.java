/*
 * Drives the reader's upload bar from upload messages, where rspn.arg1 is the percentage and
 * rspn.obj the LoadResult: a good result below 100 moves the bar, exactly 100 finishes the upload,
 * and a missing or failed result opens a dialog to retry or give up, with a retry starting a new
 * upload that reports to a new instance of this class.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;
import android.view.View;

import com.galnovio.wonderfie.book.sync.BookUploadManager;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfiebook.R;

class UploadProgressCallback implements MessagePairCallback {

    final BookActivity activity;

    UploadProgressCallback(final BookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(final Message msg, final Message rspn) {
        // runOnUiThread keeps the view and dialog work on the UI thread whichever thread reports
        // progress.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                int progress = rspn.arg1;
                LoadResult result = (LoadResult) rspn.obj;
                // A null or failed result goes to the dialog whatever the progress, even 100.
                if (result != null && !result.hasError()) {
                    // Only exactly 100 counts as done; e.g. 120 is clamped so the bar shows full,
                    // but onUploadDone is not called.
                    if (progress == 100) {
                        BookActivity.onUploadDone(activity);
                    } else {
                        if (progress > 100) {
                            progress = 100;
                        }
                        if (activity.uploadProgress != null) {
                            activity.uploadProgress.setProgress(progress);
                        }
                    }
                    return;
                }
                CommonDialog dialog = new CommonDialog(activity);
                dialog.setMessage(R.string.wf_book_upload_failed);
                dialog.setPositiveButton(android.R.string.yes, new CommonDialog.ButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The title bar is animated back only when it is hidden.
                        if (activity.titleBar.getVisibility() == View.GONE) {
                            activity.animateTitleBar();
                        }
                        if (activity.uploadProgress != null) {
                            activity.uploadProgress.setProgress(0);
                        }
                        // 如果未上传，重新上传至 server
                        if (!activity.bookRepository.isBookSynced(activity.book.getBookId())) {
                            BookActivity.showUploadBar(activity);
                            BookUploadManager.getInstance().upload(activity.book, new UploadProgressCallback(activity));
                        } else {
                            BookActivity.onUploadDone(activity);
                        }
                    }
                });
                dialog.setNegativeButton(android.R.string.no, new CommonDialog.ButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining resets the bar to 0 before hiding it, so it starts empty the
                        // next time it is shown.
                        if (activity.uploadProgress != null) {
                            activity.uploadProgress.setProgress(0);
                        }
                        activity.hideUploadBar();
                    }
                });
                dialog.show();
            }
        });
    }
}
