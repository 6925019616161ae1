/*
 * Opens the maker's text editor on multiTouchView with a font callback and color handler. It
 * passes true where MakerInitHandler passes false, and does not clear selections or mark the maker
 * changed.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;

class MakerTouchHandler implements MessagePairCallback {
    final MakerFragment owner;

    MakerTouchHandler(MakerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void handle(Message in, Message out) {
        MultiTouchView multiTouchView = owner.multiTouchView;
        owner.showTextEditor(multiTouchView, new FontLoadCallback(owner), new MakerFontColorHandler(owner), true);
    }
}
