/*
 * Handles the confirm button of the real-name dialog. It sends the entered name through the
 * profile activity's uploader and shows the server error on failure; on success it refreshes the
 * items and broadcasts a real-name update.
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
 * 修改实名点击事件
 */
class RealNameClickListener implements CommonDialog.ButtonClickListener {

	final MemberProfile2Activity activity;

	final EditText nameEdit;

	RealNameClickListener(MemberProfile2Activity activity, EditText nameEdit) {
		this.activity = activity;
		this.nameEdit = nameEdit;
	}

	@Override
	public void onClick(View v) {
		final String name = nameEdit.getText().toString();
		// Empty input returns silently; unlike the gender and birthday handlers, there is no
		// comparison with a stored value, so an unchanged name is still sent.
		if (TextUtils.isEmpty(name)) {
			return;
		}
		activity.showToastRes(R.string.ga_member_profile_changerealname);
		LoadOptions options = new LoadOptions(name);
		options.setForceRefresh(true);
		options.setShowLoading(true);
		MemberProfile2Activity.getUploader(activity).load(2019092401, options, new LoadCallback() {
			@Override
			public void onLoaded(LoadResult result) {
				if (result.hasError()) {
					activity.showUpdateError(result.getMessage());
				} else {
					activity.refreshItems();
					WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.member_updaterealname", null);
				}
			}
		});
	}
}
