/*
 * Runnable that sets a prepared bitmap on the thumbnail button, skipping a null button; because it
 * touches a view, it belongs on the UI thread.
 */
package com.torrodor.stick;

import android.graphics.Bitmap;

class SetBitmapRunnable implements Runnable {
	final Main activity;
	final Bitmap bitmap;

	SetBitmapRunnable(Main activity, Bitmap bitmap) {
		this.activity = activity;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		if (activity.photoThumbButton != null) {
			activity.photoThumbButton.setImageBitmap(bitmap);
		}
	}
}
