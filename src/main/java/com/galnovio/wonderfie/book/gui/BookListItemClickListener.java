/*
 * Opens the tapped bookshelf entry: a null adapter item starts MagazineTemplateActivity with no
 * launch options, while a book entry starts BookActivity with its id in the extras.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfiebook.R;

class BookListItemClickListener implements AdapterView.OnItemClickListener {

    final BookListFragment fragment;

    BookListItemClickListener(final BookListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item has no book to open, so the tap goes to the template screen instead and
        // shows the ga_make string.
        if (fragment.adapter.getItem(position) == null) {
            fragment.startActivityByClass(null, MagazineTemplateActivity.class);
            fragment.showToastRes(R.string.ga_make);
            return;
        }
        // The cast requires every non-null adapter item to be a MyBook; any other type throws
        // ClassCastException.
        Book book = (MyBook) fragment.adapter.getItem(position);
        if (book == null) {
            return;
        }
        final Bundle bundle = new Bundle();
        // The id travels under the "album_seq" key inside the ActivityLaunch handed to
        // startActivityByClass.
        bundle.putInt("album_seq", book.getBookId());

        final ActivityLaunch loader = new ActivityLaunch();
        loader.setExtras(bundle);
        fragment.startActivityByClass(loader, BookActivity.class);
    }
}
