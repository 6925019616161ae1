/*
 * Completes one load of the explore list, either a refresh or a load-more as set by isRefresh. It
 * stops the matching spinner and then either shows the error message as a toast or, on success,
 * sets load-more from "hasNext". The "list" of books goes to BookExploreByCgFragment.updateBooks.
 */
package com.galnovio.wonderfie.book.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

import java.util.List;
import java.util.Map;

class BookExploreLoadCallback implements LoadCallback {
    final boolean isRefresh;
    final BookExploreByCgFragment owner;

    BookExploreLoadCallback(BookExploreByCgFragment owner, boolean isRefresh) {
        this.owner = owner;
        this.isRefresh = isRefresh;
    }

    @Override
    public void onLoaded(LoadResult loadResult) {
        // The refreshing flag is reset before the detach check, so it is cleared even when the
        // result arrives after the fragment has left its activity.
        if (this.isRefresh) {
            owner.refreshing = false;
        }

        if (owner.isDetached() || owner.getActivity() == null) {
            return;
        }

        if (this.isRefresh) {
            owner.refreshLayout.setRefreshing(false);
        } else {
            owner.refreshLayout.setLoading(false);
        }

        if (loadResult.hasError()) {
            Toast.makeText(owner.getActivity(), loadResult.getMessage(), Toast.LENGTH_SHORT)
                    .show();
        } else {
            Map<String, Object> data = (Map<String, Object>) loadResult.getData();
            // data must hold a Boolean under "hasNext"; a missing value fails the unboxing cast.
            boolean hasNext = (boolean) data.get("hasNext");
            if (!hasNext) {
                owner.refreshLayout.setLoadMoreEnabled(false);
            } else {
                owner.refreshLayout.setLoadMoreEnabled(true);
            }
            List<Book> list = (List<Book>) data.get("list");

            BookExploreByCgFragment.updateBooks(owner, list, this.isRefresh);
        }

    }
}
