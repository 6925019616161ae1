package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

class IntResultCallback
        implements LoadCallback {
    final FreeCombMagEditFragment fragment;

    IntResultCallback(FreeCombMagEditFragment paramFreeCombMagEditFragment) {
        fragment = paramFreeCombMagEditFragment;
    }

    public void onLoaded(LoadResult paramLoadResult) {
        // The result data must be an Integer, so null or another type throws when cast or unboxed.
        int i = ((Integer) paramLoadResult.getData()).intValue();
        FreeCombMagEditFragment.refreshTempList(this.fragment, i);
    }
}
