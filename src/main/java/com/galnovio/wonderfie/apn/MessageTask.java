/*
 * Runnable that lets onReceived run ApnDelegate's message fetch on its own thread, passing null
 * for both maps.
 */
package com.galnovio.wonderfie.apn;

class MessageTask implements Runnable {

    final ApnDelegate delegate;

    MessageTask(ApnDelegate delegate) {
        this.delegate = delegate;
    }

    // Parse msg and broadcast actions
    @Override
    public void run() {
        delegate.CallBack_getMsg(null, null);
    }
}
