/*
 * Click listener that finishes the activity hosting the given fragment, whichever view was
 * clicked.
 */
package com.galnovio.wonderfie.gui;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
	final BaseFragment activity;
	
	FinishClickListener(BaseFragment activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.getActivity().finish();
	}
}
