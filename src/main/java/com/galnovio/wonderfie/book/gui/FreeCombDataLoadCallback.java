/*
 * Copies a load result into the fragment: image paths, detail items and fill-in pictures come from
 * the result map, then the returned index is selected in the adapter, edit mode is left and the
 * grid redraws.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class FreeCombDataLoadCallback implements LoadCallback {

    final FreeCombMagListFragment fragment;

    FreeCombDataLoadCallback(final FreeCombMagListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoaded(LoadResult result) {
        Map<String, Object> map = (Map<String, Object>) result.getData();
        fragment.imagePaths = (List) map.get("imageFinalPaths");
        fragment.detailItems = (ArrayList) map.get("tempList");
        fragment.fillInPictures = (ArrayList) map.get("fillInPicList");
        // The map must hold an "index" Integer; a missing entry fails on unboxing with a
        // NullPointerException.
        int index = (Integer) map.get("index");
        if (fragment.adapter != null) {
            fragment.adapter.setSelectedPosition(index);
            fragment.adapter.setEditMode(0);
            fragment.adapter.notifyDataSetChanged();
        }
        // resetEditMode(false) runs even when no adapter exists yet.
        fragment.resetEditMode(false);
    }
}
