package com.galnovio.wonderfie.gui;

import android.view.View;

class EditClickListener implements View.OnClickListener {
	final EditActivity activity;
	
	EditClickListener(EditActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
    	// The clicked frame is the filter to apply.
    	EditActivity.selectFilter(activity, view);
	}
}
