/*
 * Sends every click it is attached to into Main.toggleSound, whatever the clicked view's id.
 */
package com.torrodor.shutter;

import android.view.View;

class MainClickListener implements View.OnClickListener {
	final Main activity;

	MainClickListener(Main activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		v.getId();
		Main.toggleSound(activity);
	}
}
