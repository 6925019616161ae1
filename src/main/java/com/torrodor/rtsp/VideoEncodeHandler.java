/*
 * Encodes each queued frame on the encoder thread's looper, timestamped as the current time minus
 * the encoder's baseTime in milliseconds.
 */
package com.torrodor.rtsp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class VideoEncodeHandler extends Handler {
    final AvEncoder encoder;

    VideoEncodeHandler(AvEncoder avEncoder, Looper looper) {
        super(looper);
        this.encoder = avEncoder;
    }

    @Override // android.os.Handler
    public void handleMessage(Message message) {
        super.handleMessage(message);
        this.encoder.encodeVideo((byte[]) message.obj, System.currentTimeMillis() - this.encoder.baseTime);
    }
}
