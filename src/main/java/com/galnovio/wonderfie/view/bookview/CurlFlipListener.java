/*
 * Turns the curl view's edge event, raised when the reader tries to curl past the first or last
 * page, into a toast plus a PageListener call, but only while the activity is alive.
 */
package com.galnovio.wonderfie.view.bookview;

import com.galnovio.wonderfie.view.curl.CurlView;

class CurlFlipListener implements CurlView.EdgeListener {
	final BookView bookView;

	CurlFlipListener(BookView bookView) {
		this.bookView = bookView;
	}

	@Override
	public void onEdgeReached(CurlView view, boolean isFirstPage) {
		if(this.bookView.activity == null 
				|| this.bookView.activity.isFinishing()){
			return;
		}
		BookView.showEdgeToast(bookView, isFirstPage);
		if(bookView.pageListener != null){
			bookView.pageListener.onEdgeReached(isFirstPage);
		}
	}
}
