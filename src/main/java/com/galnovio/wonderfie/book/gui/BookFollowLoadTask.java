/*
 * Background runnable that loads counters for a list of followed books. It then, on the UI thread,
 * redraws the adapter if anything changed and resets the refresh layout's spinners and load-more
 * state.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.store.BookCounterHelper;
import com.galnovio.wonderfie.gui.BaseActivity;

import java.util.List;

class BookFollowLoadTask implements Runnable {

    final BookFollowListFragment fragment;
    final List<Book> list;

    BookFollowLoadTask(final BookFollowListFragment fragment, final List<Book> list) {
        this.fragment = fragment;
        this.list = list;
    }

    @Override
    public void run() {
        // Runs on the calling thread. getActivity is cast to BaseActivity, so the fragment must be
        // attached to one.
        final boolean changed = BookCounterHelper.loadCounters((BaseActivity) fragment.getActivity(), list);
        // If the fragment was detached during the load, no UI update happens.
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (changed && fragment.bookAdapter != null) {
                        fragment.bookAdapter.notifyDataSetChanged();
                    }
                    fragment.refreshLayout.setRefreshing(false);
                    fragment.refreshLayout.setLoading(false);
                    // Load more stays enabled only while the follow service reports more pages.
                    fragment.refreshLayout.setLoadMoreEnabled(fragment.followService.hasMore());
                }
            });
        }
    }
    
}
