/*
 * Handles the registration reply. An error message is mapped through NetworkClient and shown in
 * the fragment's message dialog; success sets RESULT_OK on the host activity and finishes it.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

/**
 * 注册结果回调
 */
class RegisterResultCallback implements LoadCallback {

	final MemberRegisterEmailFragment fragment;

	RegisterResultCallback(MemberRegisterEmailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onLoaded(LoadResult result) {
		if (result.hasError()) {
			String message = result.getMessage();
			message = NetworkClient.getStringByName(message);
			MemberRegisterEmailFragment.showMessageDialog(fragment, message);
		} else {
			// The fragment may be detached when the reply arrives; getActivity is then null and
			// nothing is done.
			if (fragment.getActivity() != null) {
				fragment.getActivity().setResult(Activity.RESULT_OK);
				fragment.getActivity().finish();
			}
		}
	}
}
