/*
 * Starts a refresh of the explore list. It shows the spinner and sets refreshing, fills the list
 * from an ExpAlbumList sized by the category's explore count, then calls loadBooks.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.store.ExpAlbumList;

import java.util.List;

class BookExploreRefreshTask implements Runnable {
    final BookExploreByCgFragment owner;

    BookExploreRefreshTask(BookExploreByCgFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.refreshLayout.setRefreshing(true);
        owner.refreshing = true;

        ExpAlbumList list = new ExpAlbumList(owner.category.getExpCount());
        List<Book> books = list.fetchExpBooks();

        // The list is replaced (true) with these books before loadBooks runs.
        BookExploreByCgFragment.updateBooks(owner, books, true);

        BookExploreByCgFragment.loadBooks(owner, true, false);
    }
}
