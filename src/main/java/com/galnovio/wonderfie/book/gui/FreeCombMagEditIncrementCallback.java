/*
 * Steps the fragment's edit index forward by one and applies the detail at the new index, passing
 * 2 where the decrement callback passes 1; neither message argument is read.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;

class FreeCombMagEditIncrementCallback implements MessagePairCallback {
    final FreeCombMagEditFragment fragment;

    FreeCombMagEditIncrementCallback(FreeCombMagEditFragment freeCombMagEditFragment) {
        this.fragment = freeCombMagEditFragment;
    }

    @Override
    public void handle(Message message, Message message2) {
        this.fragment.index++;
        FreeCombMagEditFragment.applyDetail(this.fragment, this.fragment.index, 2);
    }
}
