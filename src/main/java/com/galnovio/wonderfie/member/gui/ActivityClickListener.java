/*
 * Click listener that passes every click to BindMobileDialog.sendVerifyCode, using the dialog it
 * was built with.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.View;

class ActivityClickListener implements View.OnClickListener{
    private final BindMobileDialog owner;

    ActivityClickListener(BindMobileDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        BindMobileDialog.sendVerifyCode(owner);
    }
}
