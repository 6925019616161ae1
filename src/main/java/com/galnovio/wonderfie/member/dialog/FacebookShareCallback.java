/*
 * Receives Facebook link-share results for ShareDialog; it keeps no reference to the dialog, and
 * success, cancel and error all return without any action.
 */
package com.galnovio.wonderfie.member.dialog;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;

class FacebookShareCallback implements FacebookCallback<Sharer.Result> {
    FacebookShareCallback(ShareDialog dialog) {
    }

    @Override
    public void onSuccess(Sharer.Result result) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException error) {
    }
}
