/*
 * Drag listener for the dynamic grid whose callbacks are empty, so drag start and position changes
 * do nothing here; the fragment argument is not stored.
 */
package com.galnovio.wonderfie.book.gui;

import org.askerov.dynamicgrid.DynamicGridView;

class DynamicGridListener implements DynamicGridView.OnDragListener {

    DynamicGridListener(final FreeCombMagListFragment fragment) {

    }

    @Override
    public void onDragPositionsChanged(int originalPosition, int currentPosition) {

    }

    @Override
    public void onDragStarted(int position) {
    }
}
