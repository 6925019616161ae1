package com.galnovio.wonderfie.book.gui;

import androidx.viewpager.widget.ViewPager;

/**
 * Marks the tab of the explore page the pager has moved to.
 */
class BookExploreTabPageListener extends ViewPager.SimpleOnPageChangeListener {

    final BookExplore2Activity activity;

    BookExploreTabPageListener(final BookExplore2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.selectCategory(position);
    }
}
