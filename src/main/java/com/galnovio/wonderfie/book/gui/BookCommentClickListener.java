package com.galnovio.wonderfie.book.gui;

import android.view.View;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;

class BookCommentClickListener implements View.OnClickListener {

    final BookCommentActivity activity;

    BookCommentClickListener(final BookCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // When login is disabled, the app download prompt replaces the emoji panel. Otherwise the
        // panel and the keyboard switch.
        if(NetworkClient.isPaiDuoLaLoginDisabled()) {
            AppDownloadDialog downloadDialog = new AppDownloadDialog(activity);
            downloadDialog.show();
        } else {
            BookCommentActivity.toggleEmojiPanel(activity);
        }
    }

}
