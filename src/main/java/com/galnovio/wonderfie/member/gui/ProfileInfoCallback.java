/*
 * Receives the member's space information. An error shows a short toast with the server message;
 * success caches the JSON in the app's data preferences and passes it to the fragment for display.
 */
package com.galnovio.wonderfie.member.gui;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

import org.json.JSONObject;

/**
 * 获取用户个人信息回调
 */
class ProfileInfoCallback implements LoadCallback {

	final MemberProfileFragment fragment;

	ProfileInfoCallback(MemberProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onLoaded(LoadResult result) {
		if (result.hasError()) {
			Toast.makeText(fragment.getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
		} else {
			// getData must return a JSONObject here, or the cast fails.
			final JSONObject spaceInfo = (JSONObject) result.getData();
			SharedPreferences pref = WFApp.getInstance().getDataPreferences();
			// Stored as a string under "member_space"; commit writes synchronously, before the
			// fragment is updated.
			pref.edit().putString("member_space", spaceInfo.toString()).commit();
			fragment.updateSpaceInfo(spaceInfo);
		}
	}
}
