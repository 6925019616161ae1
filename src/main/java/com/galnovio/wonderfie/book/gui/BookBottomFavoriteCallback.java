/*
 * Handles the result of a like request: an error shows the result's message as a short toast and
 * leaves the state alone, otherwise the returned Boolean becomes the fragment's like state.
 */
package com.galnovio.wonderfie.book.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

class BookBottomFavoriteCallback implements LoadCallback {
    final BookBottomFragment fragment;

    BookBottomFavoriteCallback(BookBottomFragment bookBottomFragment) {
        this.fragment = bookBottomFragment;
    }

    @Override
    public void onLoaded(LoadResult loadResult) {
        if (loadResult.hasError()) {
            Toast.makeText(this.fragment.getActivity(), loadResult.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        BookBottomFragment.updateLikeState(this.fragment, (Boolean) loadResult.getData());
    }
}
