/*
 * Handles the first and last page buttons: each jumps through BookView.goToPage unless currentPage
 * is already that end, e.g. with 12 pages the last button goes to index 11.
 */
package com.galnovio.wonderfie.view.bookview;

import android.view.View;

class PageClickListener implements View.OnClickListener {
	final BookView bookView;

	PageClickListener(BookView bookView) {
		this.bookView = bookView;
	}

	@Override
	public void onClick(View v) {
		BookView bv = this.bookView;
		if (v == bv.firstButton) {
			if (bv.currentPage == 0) {
				return;
			}
			bv.goToPage(0);
		} else if (v == bv.lastButton) {
			int lastPage = bv.pages.length()-1;
			if (bv.currentPage == lastPage) {
				return;
			}
			bv.goToPage(lastPage);
		}
	}
	

}
