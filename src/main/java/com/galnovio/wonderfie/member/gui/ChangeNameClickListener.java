/*
 * Handles the confirm button of the nickname dialog. It sends the entered name through the
 * fragment's member API; on success the fragment shows the new name and a name-update broadcast
 * goes out, while failures go to the fragment's failure display.
 */
package com.galnovio.wonderfie.member.gui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfiemember.R;

/**
 * 修改昵称点击事件
 */
class ChangeNameClickListener implements CommonDialog.ButtonClickListener {

	final MemberProfileFragment fragment;

	final EditText nameEdit;

	ChangeNameClickListener(MemberProfileFragment fragment, EditText nameEdit) {
		this.fragment = fragment;
		this.nameEdit = nameEdit;
	}

	@Override
	public void onClick(View v) {
		final String name = nameEdit.getText().toString();
		// Empty input is ignored silently; a name made only of spaces still passes this check.
		if (TextUtils.isEmpty(name)) {
			return;
		}
		fragment.showToastRes(R.string.ga_member_profile_changename);
		LoadOptions options = new LoadOptions(name);
		options.setForceRefresh(true);
		options.setShowLoading(true);
		fragment.getMemberApi().load(2014111803, options, new LoadCallback() {
			@Override
			public void onLoaded(LoadResult result) {
				if (result.hasError()) {
					MemberProfileFragment.showUpdateFailure(fragment, result.getMessage());
				} else {
					// name is final, so the callback shows exactly the value that was sent, even
					// if the field changed in the meantime.
					fragment.setUserName(name);
					WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.member_updatename", null);
				}
			}
		});
	}
}
