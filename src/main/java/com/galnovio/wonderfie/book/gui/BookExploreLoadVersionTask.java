/*
 * Refreshes the book owner's user record through a new UserCache and stores whether that refresh
 * succeeded in the activity's detailLoaded flag.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.member.cache.UserCache;

class BookExploreLoadVersionTask implements Runnable {
    final BookExploreDetailActivity activity;

    BookExploreLoadVersionTask(BookExploreDetailActivity bookExploreDetailActivity) {
        this.activity = bookExploreDetailActivity;
    }

    @Override
    public void run() {
        this.activity.detailLoaded = new UserCache().refreshUser(this.activity, this.activity.book.getOwner());
    }
}
