/*
 * Callback that receives two android.os.Message objects in one handle call.
 */
package com.galnovio.wonderfie.image;

import android.os.Message;

public interface MessagePairCallback {
    void handle(Message msg1, Message msg2);
}
