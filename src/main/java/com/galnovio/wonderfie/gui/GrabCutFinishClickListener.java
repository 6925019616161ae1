/*
 * Dialog button listener that finishes the grab cut activity on any click, with no other cleanup.
 */
package com.galnovio.wonderfie.gui;

import android.view.View;

import com.galnovio.wonderfie.dialog.CommonDialog;

class GrabCutFinishClickListener implements CommonDialog.ButtonClickListener {
	final GrabCutActivity activity;
	
	GrabCutFinishClickListener(GrabCutActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
