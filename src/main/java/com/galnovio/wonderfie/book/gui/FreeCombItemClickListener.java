/*
 * Tapping a grid item selects it and then runs closeCallback.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.widget.AdapterView;

class FreeCombItemClickListener implements AdapterView.OnItemClickListener {

    final FreeCombMagListFragment fragment;

    FreeCombItemClickListener(final FreeCombMagListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a tap on a different item sets busy and redraws; tapping the already selected one
        // just runs closeCallback, which is skipped when null.
        if (fragment.adapter.getSelectedPosition() != position) {
            fragment.busy = true;
            fragment.adapter.setSelectedPosition(position);
            fragment.adapter.notifyDataSetChanged();
        }
        if (fragment.closeCallback != null) {
            fragment.closeCallback.handle(null, null);
        }
    }
}
