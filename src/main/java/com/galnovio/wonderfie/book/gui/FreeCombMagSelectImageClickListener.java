/*
 * Moves the image picker to its next step by calling openNext on the activity on each click; the
 * clicked view itself is not used.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;

class FreeCombMagSelectImageClickListener implements View.OnClickListener {
    final FreeCombMagSelectImageActivity activity;

    FreeCombMagSelectImageClickListener(FreeCombMagSelectImageActivity freeCombMagSelectImageActivity) {
        this.activity = freeCombMagSelectImageActivity;
    }

    @Override
    public void onClick(View view) {
        FreeCombMagSelectImageActivity.openNext(this.activity);
    }
}
