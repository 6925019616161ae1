/*
 * Receives the result of rendering an edited page and, when it has no error, passes it with the
 * follow-up callback to the fragment's postResultOnUi; an error result is dropped without any
 * message.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

class FreeCombMagEditResultCallback implements LoadCallback {
    final MessagePairCallback callback;
    final FreeCombMagEditFragment fragment;

    FreeCombMagEditResultCallback(FreeCombMagEditFragment freeCombMagEditFragment, MessagePairCallback messagePairCallback) {
        this.fragment = freeCombMagEditFragment;
        this.callback = messagePairCallback;
    }

    @Override
    public void onLoaded(LoadResult loadResult) {
        if (!loadResult.hasError()) {
            FreeCombMagEditFragment.postResultOnUi(this.fragment, loadResult, this.callback);
        }
    }
}
