/*
 * Click listener that sends any click on its view to the activity's back-press handling.
 */
package com.galnovio.wonderfie.gui;

import android.view.View;

/**
 * 设置点击返回
 */
class BackClickListener implements View.OnClickListener {

	final BaseActivity activity;

	BackClickListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.onBackPressed();
	}

}
