/*
 * A long press hands its position to FreeCombMagListFragment.showEditMode and returns true,
 * consuming the press so the item click listener does not also run.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.widget.AdapterView;

class FreeCombItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final FreeCombMagListFragment fragment;

    FreeCombItemLongClickListener(final FreeCombMagListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        FreeCombMagListFragment.showEditMode(fragment, position);
        return true;
    }
}
