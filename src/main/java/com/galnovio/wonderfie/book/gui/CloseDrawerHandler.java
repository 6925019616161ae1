/*
 * Closes the activity's left drawer whenever the message pair callback fires, without reading
 * either message.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;
import android.view.Gravity;

import com.galnovio.wonderfie.image.MessagePairCallback;

class CloseDrawerHandler implements MessagePairCallback {
    final FreeCombMagMainActivity owner;

    CloseDrawerHandler(FreeCombMagMainActivity owner) {
        this.owner = owner;
    }

    @Override
    public void handle(Message in, Message out) {
        owner.drawerLayout.closeDrawer(Gravity.LEFT);
    }
}
