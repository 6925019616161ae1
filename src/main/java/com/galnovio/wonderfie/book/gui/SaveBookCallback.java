/*
 * After the album detail screen saves a book, stores its number through HomeBookDao, then
 * dismisses the app-wide progress indicator and shows the saved toast; the message arguments are
 * not read.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.store.HomeBookDao;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfiebook.R;

class SaveBookCallback implements MessagePairCallback {

    final BookExploreACDetailActivity activity;

    SaveBookCallback(final BookExploreACDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(Message msg, Message rspn) {
        new HomeBookDao().addBookNbr(activity.book.getNbr());
        WFApp.getInstance().dismissProgress();
        Toast.makeText(activity, R.string.wf_setting_save, Toast.LENGTH_SHORT).show();
    }
}
