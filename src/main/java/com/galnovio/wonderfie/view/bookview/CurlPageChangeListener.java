/*
 * Receives curl-start and page-change events from CurlView and applies them on the UI thread. A
 * curl start hides the corner hint. A new page shows the corner again on page 0, updates the label
 * and notifies the PageListener. Both events need BookView.activity to have been set by setData.
 */
package com.galnovio.wonderfie.view.bookview;

import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.view.curl.CurlView;

class CurlPageChangeListener implements CurlView.PageChangeListener {
	final BookView bookView;

	CurlPageChangeListener(BookView bookView) {
		this.bookView = bookView;
	}

	@Override
	public void onCurlStart(int position) {
		bookView.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bookView.hideCorner();
			}
		});
	}

	@Override
	public void onPageChanged(CurlView view, final int position) {
		Log.logDebug(CurlPageChangeListener.class, "postion:" + position);
		bookView.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(position == 0){
					bookView.showCorner();
				}
				bookView.updatePageIndicator(position);
				if(bookView.pageListener != null){
					bookView.pageListener.onPageChanged(position);
				}
				
			}
		});
	}
}
