/*
 * Finishes a bookshelf delete request: it shows the delete string, shows any error message as a
 * toast, calls the supplied callback with two null messages and reloads the list.
 */
package com.galnovio.wonderfie.book.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfiebook.R;

class BookDeleteCallback implements LoadCallback {

    final BookListFragment fragment;
    final MessagePairCallback callback;

    BookDeleteCallback(final BookListFragment fragment, final MessagePairCallback callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    @Override
    public void onLoaded(final LoadResult result) {
        // The load can finish after the user has left; with no activity or a detached fragment
        // there is nothing to toast or refresh.
        if (fragment.getActivity() == null || fragment.isDetached()) {
            return;
        }
        fragment.showToastRes(R.string.ga_bookbasic_bookshelf_delete_multi);
        if (result.hasError()) {
            Toast.makeText(fragment.getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // The callback runs after a failed delete as well as a successful one.
        callback.handle(null, null);
        fragment.refresh();
    }
}
