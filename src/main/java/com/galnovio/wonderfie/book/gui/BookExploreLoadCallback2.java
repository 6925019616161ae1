package com.galnovio.wonderfie.book.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

import java.util.List;
import java.util.Map;

class BookExploreLoadCallback2 implements LoadCallback {
    final BookExploreFragment fragment;
    final boolean refreshing;

    BookExploreLoadCallback2(BookExploreFragment paramBookExploreFragment, boolean paramBoolean) {
        fragment = paramBookExploreFragment;
        refreshing = paramBoolean;
    }

    public void onLoaded(LoadResult paramLoadResult) {
        // The load can finish after the fragment has gone away, and without an activity there is
        // nothing to update.
        if (!fragment.isDetached() && this.fragment.getActivity() != null) {
            // Stops whichever indicator this load started, either pull-to-refresh or load-more.
            if (refreshing) {
                this.fragment.refreshLayout.setRefreshing(false);
            } else {
                fragment.refreshLayout.setLoading(false);
            }
            if (paramLoadResult.hasError()) {
                Toast localToast = Toast.makeText(this.fragment.getActivity(), paramLoadResult.getMessage(), Toast.LENGTH_SHORT);
                localToast.show();
                return;
            }
            Map localMap = (Map) paramLoadResult.getData();
            // The data must be a map holding a Boolean "hasNext" and a List "list". A missing
            // hasNext throws NullPointerException on unboxing.
            boolean bool = ((Boolean) localMap.get("hasNext")).booleanValue();
            if (!bool) {
                this.fragment.refreshLayout.setLoadMoreEnabled(false);
            } else {
                this.fragment.refreshLayout.setLoadMoreEnabled(true);
            }
            List localList = (List) localMap.get("list");
            BookExploreFragment.updateBooks(fragment, localList, refreshing);
        }
    }
}
