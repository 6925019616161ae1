/*
 * Opens the activity's left drawer when the message callback fires, and does nothing if
 * drawerLayout has not been set yet.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;
import android.view.Gravity;

import com.galnovio.wonderfie.image.MessagePairCallback;

class OpenDrawerHandler implements MessagePairCallback {
    final FreeCombMagMainActivity owner;

    OpenDrawerHandler(FreeCombMagMainActivity owner) {
        this.owner = owner;
    }

    @Override
    public void handle(Message in, Message out) {
        if (owner.drawerLayout != null) {
            owner.drawerLayout.openDrawer(Gravity.LEFT);
        }
    }
}
