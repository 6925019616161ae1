/*
 * Click handler for one strip tile: it animates the activity's pager to the tile's fixed index,
 * and the page listener then updates tiles and dots.
 */
package com.galnovio.wonderfiedock.gui;

import android.view.View;

final class TabClickListener implements View.OnClickListener {

    final DockSwitchActivity activity;
    final int position;

    TabClickListener(DockSwitchActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(View tab) {
        this.activity.viewPager.setCurrentItem(this.position, true);
    }
}
