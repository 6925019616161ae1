/*
 * Handles the choice made in the change-photo dialog on the profile fragment. It logs the chosen
 * option's text; option 0 opens the image picker, and option 1 opens the camera, asking for camera
 * permission first when it is missing.
 */
package com.galnovio.wonderfie.member.gui;

import android.Manifest;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.torrodor.ui.PermissionUtils;
import com.galnovio.wonderfie.source.font.FontHelper;
import com.galnovio.wonderfiemember.R;

/**
 * 修改头像方式点击事件
 */
class FragmentPhotoOptionClickListener implements DialogInterface.OnClickListener {

	final MemberProfileFragment fragment;

	final String[] photoOptions;

	FragmentPhotoOptionClickListener(MemberProfileFragment fragment, String[] photoOptions) {
		this.fragment = fragment;
		this.photoOptions = photoOptions;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which indexes photoOptions, so the array must follow the dialog's item order.
		fragment.showToastResWith(R.string.ga_member_profile_changephoto, photoOptions[which]);
		if (which == 0) {
			FontHelper.pickImage(fragment.getActivity());
		} else if (which == 1) {
			FragmentActivity activity = fragment.getActivity();
			if (PermissionUtils.hasPermission(activity, Manifest.permission.CAMERA)) {
				fragment.openCamera();
			} else {
				// Permission is only requested here and the camera is not opened in this call;
				// 1000 is the request code passed along.
				PermissionUtils.requestPermission(
						activity,
						Manifest.permission.CAMERA,
						1000
				);
			}
		}
	}
}
