/*
 * Handles the reply to the registration submit. An error's message is passed through
 * NetworkClient.getStringByName and shown in the fragment's message dialog. Success sets RESULT_OK
 * on the host activity and finishes it; this is skipped when the fragment is no longer attached.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

class RegisterMobileResultCallback implements LoadCallback {
    final MemberRegisterMobileFragment fragment;

    RegisterMobileResultCallback(MemberRegisterMobileFragment thisFragment) {
        this.fragment = thisFragment;
    }

    @Override
    public void onLoaded(LoadResult loginResult) {
        if(loginResult.hasError()) {
            String errorMsg = NetworkClient.getStringByName(loginResult.getMessage());
            MemberRegisterMobileFragment.showMessageDialog(this.fragment, errorMsg);
        } else {
            if(this.fragment.getActivity() != null) {
                this.fragment.getActivity().setResult(Activity.RESULT_OK);
                this.fragment.getActivity().finish();
            }
        }

    }
}
