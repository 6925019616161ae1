/*
 * Hosts a PhotoCutFragment in an empty layout: it creates the fragment on first launch, finds it
 * again by its "photocut" tag after recreation, and leaves back navigation to the fragment's
 * handleBackPress result.
 */
package com.galnovio.wonderfie.gui;

import android.os.Bundle;

import com.torrodor.hohemstudiox.R;

public class PhotoCutActivity extends BaseActivity {
	private PhotoCutFragment photoCutFragment;
	@Override
	protected String getPageName() {
		return getString(R.string.ga_portrit);
	}
	@Override
	public void onBackPressed() {
		if (photoCutFragment.handleBackPress())
			super.onBackPressed();
	}

	@Override
	protected int getContentViewRes() {
		return R.layout.empty;
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
		if(savedInstanceState == null) {
			photoCutFragment = new PhotoCutFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, photoCutFragment, "photocut").commit();
		}else {
			photoCutFragment = (PhotoCutFragment) getSupportFragmentManager().findFragmentByTag("photocut");
		}
		// Starts ShowDialogTask on a new thread on every call, including after recreation.
		new Thread(new ShowDialogTask(this)).start(); 
	}

}
