/*
 * Steps the fragment's edit index back by one and applies the detail at the new index, passing 1
 * where the increment callback passes 2; neither message argument is read.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;

class FreeCombMagEditDecrementCallback implements MessagePairCallback {
    final FreeCombMagEditFragment fragment;

    FreeCombMagEditDecrementCallback(FreeCombMagEditFragment freeCombMagEditFragment) {
        this.fragment = freeCombMagEditFragment;
    }

    @Override
    public void handle(Message message, Message message2) {
        this.fragment.index--;
        FreeCombMagEditFragment.applyDetail(this.fragment, this.fragment.index, 1);
    }
}
