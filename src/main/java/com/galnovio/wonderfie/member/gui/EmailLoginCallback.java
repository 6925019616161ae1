/*
 * Handles the result of an email login load for MemberLoginEmailFragment. An error result's
 * message goes to the fragment's static showAlert; any other result calls finishWithSuccess on the
 * fragment.
 */
package com.galnovio.wonderfie.member.gui;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

class EmailLoginCallback implements LoadCallback {
    final MemberLoginEmailFragment fragment;

    EmailLoginCallback(MemberLoginEmailFragment memberLoginEmailFragment) {
        this.fragment = memberLoginEmailFragment;
    }

    @Override
    public void onLoaded(LoadResult loginResult) {
        if(loginResult.hasError()) {
            MemberLoginEmailFragment.showAlert(this.fragment, loginResult.getMessage());
        } else {
            fragment.finishWithSuccess();
        }
    }
}
