/*
 * Passes the bundle given at construction and the Bundle carried in the out message's obj to
 * initEditFragment. out.obj must hold a Bundle, or the cast fails.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;

class FreeCombMagResultHandler implements MessagePairCallback {
    final FreeCombMagMainActivity owner;
    final Bundle bundle;

    FreeCombMagResultHandler(FreeCombMagMainActivity owner, Bundle bundle) {

        this.owner = owner;
        this.bundle = bundle;
    }

    @Override
    public void handle(Message in, Message out) {
        Bundle bundle = (Bundle) out.obj;
        FreeCombMagMainActivity.initEditFragment(owner, this.bundle, bundle);
    }
}
