/*
 * Switches the explore pager to this tab's fixed position when the tab is clicked.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;

class BookExploreTabClickListener implements View.OnClickListener {

    final BookExplore2Activity activity;
    final int position;

    BookExploreTabClickListener(final BookExplore2Activity activity, final int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        if (activity.viewPager.getCurrentItem() != position) {
            // false jumps without the page scroll animation; clicking the tab that is already
            // current does nothing.
            activity.viewPager.setCurrentItem(position, false);
        }
    }

}
