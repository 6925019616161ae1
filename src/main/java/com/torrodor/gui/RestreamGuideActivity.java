/*
 * Shows the restream guide as a web page inside an empty layout. On first creation readArguments
 * puts a WebFragment into R.id.ll_fragment, with the guide URL from the app config and its loading
 * indicator on; the title and page name come from string resources.
 */
package com.torrodor.gui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.analytics.AppConfig;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.WebFragment;

public class RestreamGuideActivity extends BaseActivity {
	
	@Override
	protected String getPageName() {
		return getString(R.string.ga_live_restream_guide);
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.gw_live_restream_guide);
	}
	
	@Override
	protected void readArguments(Bundle savedInstanceState) {
		// On re-creation the fragment manager restores the earlier fragment, so the transaction is
		// skipped to keep it.
		if (savedInstanceState != null) {
			return;
		}
		Fragment fragment = new WebFragment();
		String url = AppConfig.getInstance().getRestreamConfig().guideUrl;
		Bundle args = new Bundle();
		args.putString("Url", url);
		args.putBoolean("isShowLoading", true);
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, fragment, "gwrestreamguide").commit();
	}

	@Override
	protected int getContentViewRes() {
		return R.layout.empty;
	}

}
