package com.galnovio.wonderfie.book.gui;

import android.view.View;

import com.galnovio.wonderfie.dialog.CommonDialog;

/**
 * Retries the book activity's pending work.
 */
class ActivityRetryClickListener implements CommonDialog.ButtonClickListener {

    final BookActivity activity;

    ActivityRetryClickListener(final BookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.retry();
    }
}
