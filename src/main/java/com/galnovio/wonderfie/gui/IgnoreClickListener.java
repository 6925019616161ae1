/*
 * Click listener holding the edit activity whose onClick is empty, so clicks cause no action.
 */
package com.galnovio.wonderfie.gui;

import android.view.View;

class IgnoreClickListener implements View.OnClickListener {
	final EditActivity activity;
	
	IgnoreClickListener(EditActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		// ignore
	}
}
