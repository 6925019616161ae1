package com.galnovio.wonderfie.book.gui;

import android.view.View;

import com.galnovio.wonderfie.dialog.CommonDialog;

/**
 * OK on the reader's sign-in prompt: opens the login options. After a login, onUiRefresh runs the
 * share again.
 */
class ActivityRetryClickListener implements CommonDialog.ButtonClickListener {

    final BookActivity activity;

    ActivityRetryClickListener(final BookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.showLoginOptions();
    }
}
