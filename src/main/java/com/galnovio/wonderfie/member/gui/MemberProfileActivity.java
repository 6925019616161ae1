/*
 * Hosts MemberProfileFragment in an empty layout, with the action bar hidden. Activity results and
 * permission results are passed on to that fragment after the superclass has handled them.
 */
package com.galnovio.wonderfie.member.gui;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.torrodor.hohemstudiox.R;

public class MemberProfileActivity extends MemberLoginBaseActivity {

	/**
	 * Set in readArguments, either newly created or found again by tag after recreation.
	 */
	MemberProfileFragment profileFragment;

	@Override
	protected int getContentViewRes() {
		return R.layout.empty;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment may get the same result twice, once from the superclass dispatch and again
		// from this explicit call.
		if (profileFragment != null) {
			profileFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (profileFragment != null) {
			profileFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
		// Assumes getActionBar() is not null for this activity's theme.
		getActionBar().hide();
		// A new fragment is added only on first creation. After recreation, the fragment manager
		// has already restored it, so it is found by the "memberprofile" tag instead of being
		// added a second time.
		if (savedInstanceState == null) {
			profileFragment = new MemberProfileFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, profileFragment, "memberprofile").commit();
		} else {
			profileFragment = (MemberProfileFragment) getSupportFragmentManager().findFragmentByTag("memberprofile");
		}
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_member_profile);
	}
}
