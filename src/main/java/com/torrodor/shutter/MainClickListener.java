package com.torrodor.shutter;

import android.view.View;

/**
 * Every click toggles sound on the activity, whichever view fired it.
 */
class MainClickListener implements View.OnClickListener {
	final Main activity;

	MainClickListener(Main a) {
		this.activity = a;
	}

	@Override
	public void onClick(View v) {
		v.getId();
		Main.toggleSound(activity);
	}
}
