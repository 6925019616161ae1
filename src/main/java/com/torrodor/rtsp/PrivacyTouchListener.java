package com.torrodor.rtsp;

import android.view.MotionEvent;
import android.view.View;

/** A touch on the privacy picker's backdrop (outside its rows) closes the picker. */
class PrivacyTouchListener implements View.OnTouchListener {
	final RtspActivity activity;

	PrivacyTouchListener(RtspActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			v.setVisibility(View.GONE);
		}
		return true;
	}
}
