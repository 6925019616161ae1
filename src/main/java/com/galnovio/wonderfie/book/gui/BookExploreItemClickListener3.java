/*
 * Opens a tapped book from the explore list in one of two screens. If the local BookDatabase
 * already holds its number, BookActivity opens with that number. Otherwise
 * BookExploreDetailActivity opens with the whole Book passed as a parcelable.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.loader.ActivityLaunch;

class BookExploreItemClickListener3 implements AdapterView.OnItemClickListener {
    final BookExploreFragment fragment;

    BookExploreItemClickListener3(BookExploreFragment fragment) {
        this.fragment = fragment;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle extras = new Bundle();
        // The position indexes the fragment's books list directly, so the adapter must show that
        // same list in the same order.
        Book book = fragment.books.get(position);
        ActivityLaunch launch = new ActivityLaunch();
        launch.setExtras(extras);
        // albums already stored locally open directly, others show the explore detail
        if (new BookDatabase().existsByNbr(book.getNbr())) {
            extras.putString("album_nbr", book.getNbr());
            fragment.startActivityByClass(launch, BookActivity.class);
            // Returning here keeps the detail extras and the second launch from running after
            // BookActivity starts.
            return;
        }
        extras.putParcelable("bookExplore", book);
        fragment.startActivityByClass(launch, BookExploreDetailActivity.class);
    }
}
