/*
 * Refreshes the curl view when a page image finishes loading, but only if the loaded entry is the
 * page at the current index or next to it. newMsg.obj is compared by reference with the entries of
 * BookView.pages, so only the same object matches, not an equal string.
 */
package com.galnovio.wonderfie.view.bookview;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;

class PreloadCallback implements MessagePairCallback {
	final BookView bookView;

	PreloadCallback(BookView bookView) {
		this.bookView = bookView;
	}

	@Override
	public void handle(Message origMsg, Message newMsg) {
		if (this.bookView.activity == null || this.bookView.activity.isFinishing()
				|| newMsg == null) {
			return;
		}
		Object loadedPage = newMsg.obj;
		int index = this.bookView.curlView.getCurrentIndex();
		try {
			// refresh when the loaded image belongs to the current page or a neighbour
			Object currentPage = this.bookView.pages.get(index);
			boolean shouldPreload = (currentPage == loadedPage);
			if (!shouldPreload) {
				// Index 0 skips the previous page and the last index skips the next one; any
				// exception is printed and ignored.
				if (index - 1 >= 0) {
					shouldPreload = (this.bookView.pages.get(index - 1) == loadedPage);
				}
			}
			if (!shouldPreload) {
				if (index + 1 < this.bookView.pages.length()) {
					shouldPreload = (this.bookView.pages.get(index + 1) == loadedPage);
				}
			}
			if (shouldPreload) {
				this.bookView.curlView.refreshPages();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
