/*
 * Feeds paged comment lists into the fragment and reports failed loads with a network-error toast.
 * First loads and appended pages both go through showComments, so how a page is merged is decided
 * there. The data and failure callbacks first check that the fragment still has an activity and is
 * not detached, so results that arrive after the page has gone are dropped.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Handler;
import android.widget.Toast;

import com.galnovio.wonderfie.book.object.BookListEntry;
import com.galnovio.wonderfie.sync.PagedDataCallback;

import com.galnovio.wonderfiebook.R;

import java.util.List;

class BookBottomListCallback implements PagedDataCallback<BookListEntry> {
    final BookBottomFragment fragment;
    final Handler handler;

    BookBottomListCallback(BookBottomFragment bookBottomFragment, Handler handler) {
        this.fragment = bookBottomFragment;
        this.handler = handler;
    }

    @Override
    public void onDataAppended(List<BookListEntry> list) {
        if (this.fragment.getActivity() != null && !this.fragment.isDetached()) {
            this.fragment.showComments(list);
        }
    }

    @Override
    public void onDataLoaded(List<BookListEntry> list) {
        if (this.fragment.getActivity() != null && !this.fragment.isDetached()) {
            this.fragment.showComments(list);
        }
    }

    @Override
    public Handler getHandler() {
        return this.handler;
    }

    @Override
    public void onLoadFinished() {
        if (this.fragment.getActivity() != null && this.fragment.isDetached()) {
        }
    }

    @Override
    public void onLoadFailed() {
        if (this.fragment.getActivity() != null && !this.fragment.isDetached()) {
            Toast.makeText(this.fragment.getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }
    }
}
