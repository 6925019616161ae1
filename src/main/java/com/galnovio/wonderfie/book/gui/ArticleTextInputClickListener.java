/*
 * Dialog button listener that reopens the soft keyboard of the article text input screen half a
 * second after the click, through the activity's handler.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;

import com.galnovio.wonderfie.dialog.CommonDialog;

class ArticleTextInputClickListener implements CommonDialog.ButtonClickListener {

    final ArticleTextInputActivity activity;

    ArticleTextInputClickListener(final ArticleTextInputActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The keyboard request is posted to run 500 ms later on the handler, not inside the click
        // itself.
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.showSoftInput();
            }
        }, 500);
    }

}
