/*
 * Keeps the bubble arrow of the edit activity's sub scroll aligned to the last clicked view as the
 * horizontal scroll view moves, and resets its arrow padding to 0; with no clicked view nothing
 * happens.
 */
package com.galnovio.wonderfie.gui;

import android.widget.HorizontalScrollView;

import com.galnovio.wonderfie.view.BubbleLinearLayout;

class ScrollListener implements com.galnovio.wonderfie.view.ScrollListener {
	final EditActivity activity;
	
	ScrollListener(EditActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onScrollChanged(HorizontalScrollView scrollView, int currentX, int currentY, int oldX, int oldY) {
		if (activity.lastClickedView != null) {
			((BubbleLinearLayout) activity.subScroll).alignArrowToView(activity.lastClickedView);
			((BubbleLinearLayout) activity.subScroll).applyArrowPadding(0);
		}
	}
}
