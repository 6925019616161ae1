/*
 * Puts the curl view back into view mode 1 with zero margins on every size change, so each resize
 * reapplies that layout.
 */
package com.galnovio.wonderfie.view.bookview;

import com.galnovio.wonderfie.view.curl.CurlView;

class CurlSizeListener implements CurlView.SizeChangedObserver {
	final BookView bookView;

	CurlSizeListener(BookView bookView) {
		this.bookView = bookView;
	}

	@Override
	public void onSizeChanged(int width, int height) {
		this.bookView.curlView.setViewMode(1);
		this.bookView.curlView.setMargins(0f, 0f, 0f, 0f);
	}

}
