/*
 * Loads counters for a page of books on whichever thread runs this task, then posts to the UI
 * thread to redraw the grid adapter and reset the grid's refresh, loading and load-more state.
 * Only the view updates are posted; the counter load itself stays on the calling thread.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.book.store.BookCounterHelper;
import com.galnovio.wonderfie.gui.BaseActivity;

import java.util.List;

class BookAlbumLoadTask implements Runnable {
    final UserAlbumFragment fragment;
    final List booksK;

    BookAlbumLoadTask(UserAlbumFragment userAlbumFragment, List list) {
        this.fragment = userAlbumFragment;
        this.booksK = list;
    }

    @Override
    public void run() {
        final boolean loadCounters = BookCounterHelper.loadCounters((BaseActivity) this.fragment.getActivity(), this.booksK);
        // If the fragment has lost its activity while the counters loaded, no UI update is posted
        // at all.
        if (this.fragment.getActivity() != null) {
            this.fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter is redrawn only when the counter load reports true and the
                    // adapter exists; the grid state below is reset either way.
                    if (loadCounters && BookAlbumLoadTask.this.fragment.bookAdapter != null) {
                        BookAlbumLoadTask.this.fragment.bookAdapter.notifyDataSetChanged();
                    }
                    BookAlbumLoadTask.this.fragment.bookGridLayout.setRefreshing(false);
                    BookAlbumLoadTask.this.fragment.bookGridLayout.setLoading(false);
                    BookAlbumLoadTask.this.fragment.bookGridLayout.setLoadMoreEnabled(BookAlbumLoadTask.this.fragment.bookService.getHasMore());
                }
            });
        }
    }
}
