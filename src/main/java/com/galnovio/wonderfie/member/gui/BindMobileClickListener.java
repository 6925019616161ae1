/*
 * Click handler for the bind button: it logs an analytics event, then passes the current mobile
 * and code text to BindMobileDialog.bindMobile, which does its own checks.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.View;

import com.galnovio.wonderfie.manager.Analytics;
import com.galnovio.wonderfiemember.R;

/**
 * 绑定手机号按钮事件
 */
class BindMobileClickListener implements View.OnClickListener {

	final BindMobileDialog owner;

	BindMobileClickListener(BindMobileDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		Analytics.getInstance().sendEvent(owner.activity.getString(R.string.ga_member_bind_mobile), "", "", null);
		// Empty fields, or a code that is not exactly six characters, are dropped silently inside
		// bindMobile.
		BindMobileDialog.bindMobile(owner, owner.mobileEdit.getText().toString(),
				owner.verifyCodeEdit.getText().toString());
	}
}
