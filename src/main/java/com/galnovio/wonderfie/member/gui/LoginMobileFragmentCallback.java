/*
 * Receives the login result for MemberLoginMobileFragment. An error message is shown through the
 * fragment's static showErrorDialog; any other result calls the fragment's finishWithResult.
 */
package com.galnovio.wonderfie.member.gui;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

class LoginMobileFragmentCallback implements LoadCallback {
    final MemberLoginMobileFragment fragment;

    LoginMobileFragmentCallback(MemberLoginMobileFragment loginMobileFragment) {
        this.fragment = loginMobileFragment;
    }

    @Override
    public void onLoaded(LoadResult loginResult) {
        if(loginResult.hasError()) {
            MemberLoginMobileFragment.showErrorDialog(this.fragment, loginResult.getMessage());
        } else {
            this.fragment.finishWithResult();
        }
    }
}
