/*
 * Waits for the maker's image view to be laid out, then loads the image for key into it through
 * the fragment's imageLoader with the given callback.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.ViewTreeObserver;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.view.TouchImageView;

class MakerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final MakerFragment fragment;
    final TouchImageView view;
    final String key;
    final MessagePairCallback callback;

    MakerLayoutListener(final MakerFragment fragment, final TouchImageView view, final String key,
                        final MessagePairCallback callback) {
        this.fragment = fragment;
        this.view = view;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void onGlobalLayout() {
        // Removing the listener first makes it one-shot; otherwise every later layout pass would
        // start another load.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        fragment.imageLoader.displayImage(key, view, callback);
    }

}
