/*
 * Treats the Integer in a load result as a position and refreshes the template list of
 * FreeCombMagEditFragment there; the result must carry an Integer.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

class IntResultCallback
        implements LoadCallback {
    final FreeCombMagEditFragment fragment;

    IntResultCallback(FreeCombMagEditFragment fragment) {
        this.fragment = fragment;
    }

    public void onLoaded(LoadResult loadResult) {
        int position = ((Integer) loadResult.getData()).intValue();
        FreeCombMagEditFragment.refreshTempList(this.fragment, position);
    }
}
