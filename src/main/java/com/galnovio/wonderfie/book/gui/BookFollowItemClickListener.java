package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.loader.ActivityLaunch;

class BookFollowItemClickListener implements AdapterView.OnItemClickListener {

    final BookFollowListFragment fragment;

    BookFollowItemClickListener(final BookFollowListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle extras = new Bundle();
        // position is used directly as an index into fragment.books.
        Book book = fragment.books.get(position);
        ActivityLaunch launch = new ActivityLaunch();
        launch.setExtras(extras);
        BookDatabase db = new BookDatabase();
        // The book's nbr is used as the album number. A locally stored album opens in the
        // reader; otherwise the explore detail screen receives the whole book.
        if (db.existsByNbr(book.getNbr())) {
            extras.putString("album_nbr", book.getNbr());
            fragment.startActivityByClass(launch, BookActivity.class);
        } else {
            extras.putParcelable("bookExplore", book);
            fragment.startActivityByClass(launch, BookExploreDetailActivity.class);
        }
    }

}
