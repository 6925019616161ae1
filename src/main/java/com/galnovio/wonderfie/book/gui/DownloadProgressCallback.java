/*
 * Updates the reader's download banner from progress messages: rspn.arg1 is the number of pages
 * downloaded, shown against the page array length, and when the two match the banner is hidden,
 * the book view is built and syncing is cancelled.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfiebook.R;

class DownloadProgressCallback implements MessagePairCallback {

    final BookActivity activity;
    final TextView textView;
    final LinearLayout layout;

    DownloadProgressCallback(final BookActivity activity, final TextView textView, final LinearLayout layout) {
        this.activity = activity;
        this.textView = textView;
        this.layout = layout;
    }

    @Override
    public void handle(Message msg, Message rspn) {
        if (activity.isFinishing()) {
            return;
        }
        // With no network the error text replaces the progress and nothing else runs, even when
        // this message carries the final count.
        if (!ScreenUtils.isNetworkAvailable()) {
            textView.setText(R.string.wf_basic_network_error);
            return;
        }
        final int downloadedSize = rspn.arg1;
        textView.setText(activity.getString(R.string.wf_book_shelf_download_progress, downloadedSize, activity.pageArray.length()));
        // e.g. with 10 pages, an arg1 of 9 only updates the text, while 10 hides the banner and
        // opens the book.
        if (downloadedSize == activity.pageArray.length()) {
            layout.setVisibility(View.GONE);
            activity.initBookView();
            BookActivity.cancelSync(activity);
        }
    }
}
