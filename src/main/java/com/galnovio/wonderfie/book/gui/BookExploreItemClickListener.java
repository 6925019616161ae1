/*
 * Opens a tapped explore book. If a book with the same nbr is already in the local BookDatabase,
 * it starts BookActivity with the nbr under "album_nbr". Otherwise it starts
 * BookExploreDetailActivity with the whole Book parcelled under "bookExplore".
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.loader.ActivityLaunch;

class BookExploreItemClickListener implements AdapterView.OnItemClickListener {
    final BookExploreByCgFragment owner;

    BookExploreItemClickListener(BookExploreByCgFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();

        // position is used directly as an index into owner.books, so the shown list must match
        // that list one to one.
        Book book = owner.books.get(position);
        ActivityLaunch launch = new ActivityLaunch();
        launch.setExtras(bundle);

        // Books already stored locally open directly
        if (new BookDatabase().existsByNbr(book.getNbr())) {
            bundle.putString("album_nbr", book.getNbr());
            owner.startActivityByClass(launch, BookActivity.class);
        } else {
            bundle.putParcelable("bookExplore", book);
            owner.startActivityByClass(launch, BookExploreDetailActivity.class);
        }
    }
}
