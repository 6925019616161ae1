/*
 * Saves one captured JPEG and refreshes the gallery thumbnail. run writes the bytes to a
 * timestamped file in the camera directory, loads a bitmap sized to the thumbnail button, posts it
 * to the UI thread, and queues the file with the image processor at screen size.
 */
package com.torrodor.stick;

import android.graphics.Bitmap;
import android.view.View;

import com.galnovio.wonderfie.image.FileStorage;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.photoprocess.ImageProcessor;

import java.io.File;

class SavePhotoTask implements Runnable {
	final Main activity;
	final byte[] data;
	final boolean showPreview;

	SavePhotoTask(Main activity, byte[] data, boolean showPreview) {
		this.activity = activity;
		this.data = data;
		this.showPreview = showPreview;
	}

	@Override
	public void run() {
		// The path joins the camera directory with a fiebot_ prefix and the current millisecond
		// time.
		String fileName = FileStorage.cameraDir() + File.separator + "fiebot_" + System.currentTimeMillis() + ".jpg";
		// The save call sits outside the try, so an exception from it ends run before any
		// thumbnail or processing work.
		activity.cameraView.savePicture(data, fileName, -1, false, true);

		try {
			if (activity.photoThumbButton != null) {
				// loadImageSync decodes on the calling thread; only the setImageBitmap step is
				// posted to the UI thread.
				final Bitmap bitmap = activity.imageLoader.loadImageSync(
						fileName,
						new ImageSize(
								activity.photoThumbButton.getWidth(),
								activity.photoThumbButton.getHeight()
						));
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.photoThumbButton.setImageBitmap(bitmap);
						// Without showPreview the bitmap is still set, but the button keeps its
						// current visibility.
						if (showPreview) {
							activity.photoThumbButton.setVisibility(View.VISIBLE);
						}
					}
				});
			}
			// Enqueueing does not depend on the thumbnail button, so it runs even when that button
			// is null.
			ImageProcessor.getInstance().enqueue(
					fileName,
					ScreenUtils.getScreenWidth(activity),
					ScreenUtils.getScreenHeight(activity)
			);
		} catch (Exception ignored) {
			// A failure in loading or enqueueing is printed and dropped; the saved file stays in
			// place.
			ignored.printStackTrace();
		}
	}
}
