/*
 * Handles a tap on a template in the editor's horizontal list. It marks the new position, stores
 * that item's detail as current, applies it to the maker when one exists, and shows a toast with
 * the template's page number.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;

import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.view.horizontallist.AdapterView;
import com.galnovio.wonderfiebook.R;

class FreeCombMagTemplateSelectListener implements AdapterView.OnItemClickListener {
    final FreeCombMagEditFragment fragment;

    FreeCombMagTemplateSelectListener(final FreeCombMagEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the template that is already selected does nothing, so the maker is not reset
        // and no toast appears.
        if (fragment.tempAdapter.getSelectedPosition() != position) {
            fragment.tempAdapter.setSelectedPosition(position);
            fragment.tempAdapter.notifyDataSetChanged();

            fragment.currentDetail = (MagDetailItem) fragment.tempAdapter.getItem(position);
            // maker may be null here; currentDetail is still updated.
            if (fragment.maker != null)
                fragment.maker.setTemplate(fragment.currentDetail);
            fragment.showToastResWith(R.string.ga_freecombmag_changetemplate, new StringBuilder().append(fragment.currentDetail.getPageNumber()).toString());
        }
    }
}
