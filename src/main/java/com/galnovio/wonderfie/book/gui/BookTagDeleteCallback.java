/*
 * Runs after a tag deletion finishes: it shows a toast naming whether books were deleted too, then
 * either reloads all tags or drops just this tag from the list.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.book.object.BookStats;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

import com.galnovio.wonderfiebook.R;

class BookTagDeleteCallback implements LoadCallback {
    final BookTagActivity activity;
    final boolean deleteBooks;
    final int tagIndex;
    final BookStats tag;

    BookTagDeleteCallback(BookTagActivity bookTagActivity, boolean deleteBooks, int tagIndex, BookStats bookStats) {
        this.activity = bookTagActivity;
        this.deleteBooks = deleteBooks;
        this.tagIndex = tagIndex;
        this.tag = bookStats;
    }

    @Override
    public void onLoaded(LoadResult loadResult) {
        // The toast is shown whatever the result holds; the load result is not checked here.
        this.activity.showToastResWith(R.string.ga_bookbasic_booktag_deletetag, this.activity.getString(R.string.ga_bookbasic_booktag_deletebooks) + ":" + this.deleteBooks);
        int selectedPosition = this.activity.tagAdapter.getSelectedPosition();
        // Reload everything when books were deleted too or the selected tag or one above it was removed
        if (this.deleteBooks || this.tagIndex <= selectedPosition) {
            int index = this.tagIndex;
            BookTagActivity.markSelectOnBack(this.activity);
            this.activity.loadTags();
            return;
        }
        this.activity.tags.remove(this.tag);
        this.activity.tagAdapter.notifyDataSetChanged();
    }
}
