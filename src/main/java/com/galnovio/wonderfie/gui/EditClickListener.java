package com.galnovio.wonderfie.gui;

import android.view.View;

class EditClickListener implements View.OnClickListener {
	final EditActivity activity;
	
	EditClickListener(EditActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
    	// The clicked view tells onToolClick which tool to apply.
    	EditActivity.onToolClick(activity, view);
	}
}
