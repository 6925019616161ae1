package com.galnovio.wonderfie.view;

import android.view.MotionEvent;

/**
 * Told of the touches that the book views (page curl and flip) do not use themselves; the book screens
 * toggle their bars with it.
 */
public interface TouchEventListener {
	void onTouchEvent(MotionEvent motionEvent);
}
