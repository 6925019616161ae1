/*
 * When the album detail screen reports a view, passes the view string resource and the book's
 * number to showToastResWith on the activity, then records an "album"/"view" event carrying the
 * same number through AppLogger.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.log.AppLogger;
import com.galnovio.wonderfiebook.R;

class AlbumViewStatCallback implements MessagePairCallback {

    final BookExploreACDetailActivity activity;

    AlbumViewStatCallback(final BookExploreACDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(Message msg, Message rspn) {
        //统计用户观看的行为操作
        activity.showToastResWith(R.string.ga_bookbasic_bookexplore_view, activity.book.getNbr());
        AppLogger.getInstance().recordEvent("album", "view", activity.book.getNbr(), "");
    }

}
