/*
 * Loads counters for a list of liked books on the thread running this task, then posts to the UI
 * thread to redraw the adapter when counters were loaded and to reset the grid's refresh and
 * loading state. The posted update goes straight through the held activity, with no check that it
 * still exists.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.book.store.BookCounterHelper;

import java.util.List;

class UserBookLikeRefreshTask implements Runnable {
    final UserBookLikeListActivity activity;
    final List books;

    UserBookLikeRefreshTask(UserBookLikeListActivity userBookLikeListActivity, List list) {
        this.activity = userBookLikeListActivity;
        this.books = list;
    }

    @Override
    public void run() {
        final boolean loadCounters = BookCounterHelper.loadCounters(this.activity, this.books);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadCounters && UserBookLikeRefreshTask.this.activity.bookAdapter != null) {
                    UserBookLikeRefreshTask.this.activity.bookAdapter.notifyDataSetChanged();
                }
                UserBookLikeRefreshTask.this.activity.bookGridLayout.setRefreshing(false);
                UserBookLikeRefreshTask.this.activity.bookGridLayout.setLoading(false);
                // Load-more stays enabled only while the like service reports further pages.
                UserBookLikeRefreshTask.this.activity.bookGridLayout.setLoadMoreEnabled(UserBookLikeRefreshTask.this.activity.likeService.getHasMore());
            }
        });
    }
}
