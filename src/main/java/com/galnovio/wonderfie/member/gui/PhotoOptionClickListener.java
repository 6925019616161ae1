/*
 * Activity version of the photo-option handler. It logs the chosen option; option 0 opens the
 * image picker, and any other option opens the camera, requesting camera permission with code 1000
 * when it has not been granted.
 */
package com.galnovio.wonderfie.member.gui;

import android.Manifest;
import android.content.DialogInterface;

import com.torrodor.ui.PermissionUtils;
import com.galnovio.wonderfie.source.font.FontHelper;
import com.galnovio.wonderfiemember.R;

/**
 * 修改头像方式点击事件
 */
class PhotoOptionClickListener implements DialogInterface.OnClickListener {

	final MemberProfile2Activity activity;

	final String[] photoOptions;

	PhotoOptionClickListener(MemberProfile2Activity activity, String[] photoOptions) {
		this.activity = activity;
		this.photoOptions = photoOptions;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showToastResWith(R.string.ga_member_profile_changephoto, photoOptions[which]);
		if (which == 0) {
			FontHelper.pickImage(activity);
		} else {
			if (PermissionUtils.hasPermission(activity, Manifest.permission.CAMERA)) {
				activity.openCamera();
			} else {
				PermissionUtils.requestPermission(
						activity,
						Manifest.permission.CAMERA,
						1000
				);
			}
		}
	}
}
