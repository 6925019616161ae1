/*
 * Receives the result of the bind request started by BindMobileDialog.bindMobile and routes it
 * back to the dialog's static error or completion handler.
 */
package com.galnovio.wonderfie.member.gui;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

/**
 * 绑定手机号完成回调处理
 */
class BindMobileCallback implements LoadCallback {

    final BindMobileDialog owner;

    BindMobileCallback(BindMobileDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onLoaded(LoadResult result) {
        // An error shows the server message, or a default text when that message is empty; success
        // closes the dialog and updates the session.
        if (result.hasError()) {
            BindMobileDialog.showBindError(owner, result.getMessage());
        } else {
            BindMobileDialog.onBindFinished(owner);
        }
    }
}
