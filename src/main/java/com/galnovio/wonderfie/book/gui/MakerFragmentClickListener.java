/*
 * Click listener that resets the maker fragment's filter through MakerFragment.resetFilter,
 * whatever view was clicked.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;

class MakerFragmentClickListener implements View.OnClickListener {

    final MakerFragment fragment;

    MakerFragmentClickListener(final MakerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.resetFilter();
    }

}
