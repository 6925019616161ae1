/*
 * Performs the strip scroll that updateTabs posts: message 0 smooth-scrolls the activity's scroll
 * view to x = arg1, and other messages are ignored.
 */
package com.galnovio.wonderfiedock.gui;

import android.os.Handler;
import android.os.Message;

final class TabScrollHandler extends Handler {

    final DockSwitchActivity activity;

    TabScrollHandler(DockSwitchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            this.activity.scrollView.smoothScrollTo(msg.arg1, 0);
        }
    }
}
