package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.loader.ActivityLaunch;

class BookExploreItemClickListener3 implements AdapterView.OnItemClickListener {
    final BookExploreFragment fragment;

    BookExploreItemClickListener3(BookExploreFragment paramBookExploreFragment) {
        fragment = paramBookExploreFragment;
    }

    public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
        Bundle localBundle = new Bundle();
        // The position indexes fragment.books directly, so the list must show books in that same
        // order.
        Book localBook = fragment.books.get(paramInt);
        ActivityLaunch localActivityLaunch = new ActivityLaunch();
        localActivityLaunch.setExtras(localBundle);
        // albums already stored locally open directly, others show the explore detail
        if (new BookDatabase().existsByNbr(localBook.getSummary())) {
            localBundle.putString("album_nbr", localBook.getSummary());
            fragment.startActivityByClass(localActivityLaunch, BookActivity.class);
            return;
        }
        localBundle.putParcelable("bookExplore", localBook);
        fragment.startActivityByClass(localActivityLaunch, BookExploreDetailActivity.class);
    }
}
