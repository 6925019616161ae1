package com.galnovio.wonderfie.gui;

import android.widget.HorizontalScrollView;

import com.galnovio.wonderfie.view.BubbleLinearLayout;
import com.galnovio.wonderfie.view.OnHorizontalScrollListener;

class ScrollListener implements OnHorizontalScrollListener {
	final EditActivity activity;
	
	ScrollListener(EditActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onScrollChanged(HorizontalScrollView scrollView, int currentX, int currentY, int oldX, int oldY) {
		// Keeps the bubble's arrow on the anchor view while the strip scrolls. Does nothing when
		// there is no anchor.
		if (activity.anchorView != null) {
			((BubbleLinearLayout) activity.bubbleLayout).alignArrowToView(activity.anchorView);
			((BubbleLinearLayout) activity.bubbleLayout).applyArrowPadding(0);
		}
	}
}
