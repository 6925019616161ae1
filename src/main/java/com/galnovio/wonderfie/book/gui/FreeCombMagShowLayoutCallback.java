/*
 * Makes the control layout handed in at construction visible again; it reverses the hide callback
 * that sets such a layout GONE, and neither message is read.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.image.MessagePairCallback;

class FreeCombMagShowLayoutCallback implements MessagePairCallback {
    final FreeCombMagSelectImageActivity activity;
    final LinearLayout controlLayout;

    FreeCombMagShowLayoutCallback(FreeCombMagSelectImageActivity freeCombMagSelectImageActivity, LinearLayout linearLayout) {
        this.activity = freeCombMagSelectImageActivity;
        this.controlLayout = linearLayout;
    }

    @Override
    public void handle(Message message, Message message2) {
        this.controlLayout.setVisibility(View.VISIBLE);
    }
}
