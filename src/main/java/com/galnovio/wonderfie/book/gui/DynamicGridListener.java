package com.galnovio.wonderfie.book.gui;

import org.askerov.dynamicgrid.DynamicGridView;

/**
 * Grid callbacks are accepted here but do nothing.
 */
class DynamicGridListener implements DynamicGridView.f {

    DynamicGridListener(final FreeCombMagListFragment fragment) {

    }

    @Override
    public void a(int originalPosition, int currentPosition) {

    }

    @Override
    public void b(int position) {
    }
}
