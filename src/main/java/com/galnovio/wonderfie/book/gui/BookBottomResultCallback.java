/*
 * Handles the reply to posting a comment: an error shows the result's message as a toast and keeps
 * the typed text, while success clears the input, raises the comment count by one and shows the
 * returned comment list.
 */
package com.galnovio.wonderfie.book.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

import java.util.List;

class BookBottomResultCallback implements LoadCallback {
    final BookBottomFragment fragment;

    BookBottomResultCallback(BookBottomFragment bookBottomFragment) {
        this.fragment = bookBottomFragment;
    }

    @Override
    public void onLoaded(LoadResult loadResult) {
        if (loadResult.hasError()) {
            Toast.makeText(this.fragment.getActivity(), loadResult.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        this.fragment.commentInput.setText("");
        BookBottomFragment.incrementCommentCount(this.fragment);
        this.fragment.showComments((List) loadResult.getData());
    }
}
