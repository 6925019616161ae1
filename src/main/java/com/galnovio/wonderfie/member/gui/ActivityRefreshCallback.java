/*
 * Adapts the message-pair callback to the profile activity: both messages are ignored, and each
 * call simply refreshes the activity's items.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;

/**
 * 刷新个人资料界面回调
 */
class ActivityRefreshCallback implements MessagePairCallback {

    final MemberProfile2Activity activity;

    ActivityRefreshCallback(MemberProfile2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(Message m1, Message m2) {
        activity.refreshItems();
    }
}
