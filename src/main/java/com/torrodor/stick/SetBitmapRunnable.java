package com.torrodor.stick;

import android.graphics.Bitmap;

class SetBitmapRunnable implements Runnable {
	final Main activity;
	final Bitmap bitmap;

	SetBitmapRunnable(Main a, Bitmap b) {
		this.activity = a;
		this.bitmap = b;
	}

	@Override
	public void run() {
		// Skipped when the layout has no thumbnail button.
		if (activity.photoThumbButton != null) {
			activity.photoThumbButton.setImageBitmap(bitmap);
		}
	}
}
