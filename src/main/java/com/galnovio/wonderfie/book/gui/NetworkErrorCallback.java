/*
 * Handles a failed request on the album detail screen by dismissing the app-wide progress
 * indicator in WFApp and showing the network error toast; the message arguments are not read.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfiebook.R;

class NetworkErrorCallback implements MessagePairCallback {

    final BookExploreACDetailActivity activity;

    NetworkErrorCallback(final BookExploreACDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(Message msg, Message rspn) {
        WFApp.getInstance().dismissProgress();
        Toast.makeText(activity, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
    }
}
