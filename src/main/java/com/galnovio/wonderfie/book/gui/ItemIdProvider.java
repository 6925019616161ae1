/*
 * Supplies the template list adapter with the cover of the MagDetailItem at a position in the
 * fragment's tempItems, so that position must be in range.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.adapter2.TemplateListAdapter;
import com.galnovio.wonderfie.source.mag.MagDetailItem;

class ItemIdProvider implements TemplateListAdapter.ItemProvider {
    final FreeCombMagEditFragment fragment;

    ItemIdProvider(FreeCombMagEditFragment fragment) {
        this.fragment = fragment;
    }

    public Object getItemAt(int position) {
        return ((MagDetailItem) this.fragment.tempItems.get(position)).getCover();
    }
}
