/*
 * Shows the activity's original bitmap while the compare control is held and restores the edited
 * bitmap on release or cancel. Neither step does anything while editedBitmap is null.
 */
package com.galnovio.wonderfie.gui.beauty;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

class CompareTouchListener implements View.OnTouchListener {
	final BeautyActivity activity;

	CompareTouchListener(BeautyActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (activity.editedBitmap != null) {
				activity.imageView.setImageBitmap(activity.originalBitmap);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			Bitmap edited = activity.editedBitmap;
			if (edited != null) {
				activity.imageView.setImageBitmap(edited);
			}
		}
		// Consuming ACTION_DOWN is what makes the later UP or CANCEL arrive here.
		return true;
	}
}
