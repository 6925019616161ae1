/*
 * A message pair callback that ignores both messages; the constructor takes a MakerFragment but
 * keeps nothing.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;

class NoOpMessageHandler implements MessagePairCallback {
    NoOpMessageHandler(MakerFragment owner) {
    }

    @Override
    public void handle(Message in, Message out) {
    }
}
