/*
 * Dialog button listener holding a ChangeBackgroundActiviy reference; its onClick body is empty,
 * so a click has no effect.
 */
package com.galnovio.wonderfie.gui;

import android.view.View;

import com.galnovio.wonderfie.dialog.CommonDialog;

class BackgroundClickListener implements CommonDialog.ButtonClickListener {
	final ChangeBackgroundActiviy activity;
	
	BackgroundClickListener(ChangeBackgroundActiviy activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
	}
}
