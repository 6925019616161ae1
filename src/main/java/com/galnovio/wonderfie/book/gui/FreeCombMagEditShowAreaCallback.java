/*
 * Logs that the edit area is shown and hides the ll_temp view in the fragment's layout; it must
 * run while the fragment has a view, as getView is used directly.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;
import android.view.View;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.log2.Log;

class FreeCombMagEditShowAreaCallback implements MessagePairCallback {
    final FreeCombMagEditFragment fragment;

    FreeCombMagEditShowAreaCallback(FreeCombMagEditFragment freeCombMagEditFragment) {
        this.fragment = freeCombMagEditFragment;
    }

    @Override
    public void handle(Message message, Message message2) {
        Log.logDebug(FreeCombMagEditFragment.class, "doWhenShowEditArea");
        this.fragment.getView().findViewById(R.id.ll_temp).setVisibility(View.GONE);
    }
}
