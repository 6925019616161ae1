/*
 * Handles one page of explore results. It stops the spinner that started the request, shows a
 * toast with the message on error, and otherwise turns load-more on or off from hasNext and passes
 * the list to updateBooks.
 */
package com.galnovio.wonderfie.book.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

import java.util.List;
import java.util.Map;

class BookExploreLoadCallback2 implements LoadCallback {
    final BookExploreFragment fragment;
    /**
     * True for pull-to-refresh and false for load-more; it picks which spinner to stop and is
     * passed on to updateBooks.
     */
    final boolean refreshing;

    BookExploreLoadCallback2(BookExploreFragment fragment, boolean refreshing) {
        this.fragment = fragment;
        this.refreshing = refreshing;
    }

    public void onLoaded(LoadResult loadResult) {
        // A result that arrives after the fragment is detached or has no activity is ignored,
        // since the toast needs an activity context.
        if (!fragment.isDetached() && this.fragment.getActivity() != null) {
            if (refreshing) {
                this.fragment.refreshLayout.setRefreshing(false);
            } else {
                fragment.refreshLayout.setLoading(false);
            }
            if (loadResult.hasError()) {
                Toast toast = Toast.makeText(this.fragment.getActivity(), loadResult.getMessage(), Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            Map data = (Map) loadResult.getData();
            // The map must hold a Boolean under hasNext; a missing key makes the unboxing throw.
            boolean hasNext = ((Boolean) data.get("hasNext")).booleanValue();
            if (!hasNext) {
                this.fragment.refreshLayout.setLoadMoreEnabled(false);
            } else {
                this.fragment.refreshLayout.setLoadMoreEnabled(true);
            }
            List books = (List) data.get("list");
            BookExploreFragment.updateBooks(fragment, books, refreshing);
        }
    }
}
