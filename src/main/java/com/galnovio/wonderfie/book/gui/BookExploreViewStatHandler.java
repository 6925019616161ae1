package com.galnovio.wonderfie.book.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.log.AppLogger;
import com.galnovio.wonderfiebook.R;

class BookExploreViewStatHandler implements MessagePairCallback {
    final BookExploreDetailActivity owner;

    BookExploreViewStatHandler(BookExploreDetailActivity owner) {
        this.owner = owner;
    }

    @Override
    public void handle(Message in, Message out) {
        // The view is recorded twice, through showToastResWith and as an "album"/"view" event,
        // both keyed by the book nbr.
        owner.showToastResWith(R.string.ga_bookbasic_bookexplore_view, owner.book.getNbr());
        AppLogger.getInstance().recordEvent("album", "view", owner.book.getNbr(), "");
    }
}
