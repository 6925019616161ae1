/*
 * Loads the image at the crop activity's file path at screen size, then posts a display step to
 * the UI thread. The loaded bitmap is kept as originalBitmap, and a mutable ARGB_8888 copy becomes
 * currentBitmap. The UI step dismisses the progress dialog in every outcome and checks
 * currentBitmap before showing it in the crop view.
 */
package com.galnovio.wonderfie.gui;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.ScreenUtils;

class BitmapLoadTask implements Runnable {
	final CropActivity activity;
	
	BitmapLoadTask(CropActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		int width = ScreenUtils.getScreenWidth(activity);
        int height = ScreenUtils.getScreenHeight(activity);
        
        // get bigger bitmap
        if (activity.mode == 2014102401) {
        	width *= 2;
        	height *= 2;
        }
        
        // Failures, including OutOfMemoryError, are logged. The UI step below tells the user
        // instead of passing a null bitmap.
        try {
        	ImageLoader loader = new ImageLoader(Bitmap.Config.ARGB_8888);
        	activity.originalBitmap = loader.loadBitmapFromSource(activity.filePath, new com.nostra13.universalimageloader.core.assist.ImageSize(width, height));
        	if (activity.originalBitmap != null) {
        		// The copy is made mutable, so currentBitmap can be changed while originalBitmap
        		// stays as loaded.
        		activity.currentBitmap = activity.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        } catch (OutOfMemoryError e) {
        	e.printStackTrace();
        }
        
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// show the bitmap
				WFApp.getInstance().dismissProgress();
				if (activity.currentBitmap == null) {
					Toast.makeText(activity, "Unable to load image", Toast.LENGTH_LONG).show();
					return;
				}
				activity.cropView.setImageBitmap(activity.currentBitmap);
			}
		});
	}
}
