/*
 * Hides the control layout handed in at construction by setting it GONE, so it stops taking space;
 * the show callback sets such a layout visible again, and neither message is read.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.image.MessagePairCallback;

class FreeCombMagHideLayoutCallback implements MessagePairCallback {
    final FreeCombMagSelectImageActivity activity;
    final LinearLayout controlLayout;

    FreeCombMagHideLayoutCallback(FreeCombMagSelectImageActivity freeCombMagSelectImageActivity, LinearLayout linearLayout) {
        this.activity = freeCombMagSelectImageActivity;
        this.controlLayout = linearLayout;
    }

    @Override
    public void handle(Message message, Message message2) {
        this.controlLayout.setVisibility(View.GONE);
    }
}
