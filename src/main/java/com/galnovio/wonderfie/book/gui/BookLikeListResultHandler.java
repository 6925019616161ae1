package com.galnovio.wonderfie.book.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

import java.util.List;

class BookLikeListResultHandler implements LoadCallback {

    final BookLikeListActivity activity;

    BookLikeListResultHandler(final BookLikeListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(LoadResult result) {
        // Nothing is touched once the activity is finishing.
        if (activity.isFinishing()) {
            return;
        }
        
        // The refresh spinners of the grid and the empty layout stop for every outcome. The result
        // data is passed on in both branches.
        activity.bookshelfRefreshLayout.setRefreshing(false);
        activity.emptyRefreshLayout.setRefreshing(false);
        if (result.hasError()) {
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
        }
        BookLikeListActivity.updateBooks(activity, (List) result.getData());
    }

}
