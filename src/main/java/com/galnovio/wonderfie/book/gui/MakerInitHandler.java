/*
 * Marks the maker changed and clears any article and text selection. It then opens the text editor
 * on multiTouchView with a font callback and the color handler, passing false where
 * MakerTouchHandler passes true.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;

class MakerInitHandler implements MessagePairCallback {
    final MakerFragment owner;

    MakerInitHandler(MakerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void handle(Message in, Message out) {
        owner.changed = true;
        owner.clearArticleSelection();
        owner.clearTextSelection();

        MultiTouchView multiTouchView = owner.multiTouchView;
        owner.showTextEditor(multiTouchView, new FontLoadCallback(owner), new MakerFontColorHandler(owner), false);
    }
}
