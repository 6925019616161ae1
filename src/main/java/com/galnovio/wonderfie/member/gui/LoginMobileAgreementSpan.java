/*
 * Clickable span for the mobile login dialog's agreement text. A click opens MemberPrivacyActivity
 * and then shows the ga_member_agreement toast. Both steps cast the dialog's activity to
 * BaseActivity, so that activity must be one.
 */
package com.galnovio.wonderfie.member.gui;

import android.text.style.ClickableSpan;
import android.view.View;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiemember.R;

class LoginMobileAgreementSpan extends ClickableSpan {
    final MemberLoginMobileDialog dialog;

    LoginMobileAgreementSpan(MemberLoginMobileDialog loginMobileDialog) {
        this.dialog = loginMobileDialog;
    }

    @Override
    public void onClick(View view) {
        ((BaseActivity)this.dialog.activity).startActivityByClass(null, MemberPrivacyActivity.class);
        ((BaseActivity)this.dialog.activity).showToastRes(R.string.ga_member_agreement);
    }
}
