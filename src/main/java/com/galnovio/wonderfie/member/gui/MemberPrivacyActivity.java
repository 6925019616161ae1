/*
 * Shows the privacy policy page inside a WebFragment. On first creation it shows blocking progress
 * and resolves the gateway on a background thread. If the gateway is empty, it dismisses the
 * progress and shows a network-error toast. Otherwise it builds the policy URL from the gateway's
 * full URL plus query parameters, and on the UI thread puts the WebFragment into ll_fragment.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.WebFragment;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.log2.Log;

public class MemberPrivacyActivity extends BaseActivity {

	@Override
	protected int getContentViewRes() {
		return R.layout.empty;
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {

		// On recreation, the fragment manager restores the WebFragment that was added earlier, so
		// no new request is made.
		if (savedInstanceState != null) {
			return;
		}

		final WFApp wfApp = WFApp.getInstance();
		// The progress blocks the screen until one of the two UI-thread runnables dismisses it.
		wfApp.showBlockingProgress(MemberPrivacyActivity.this, "", "", true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The gateway is read off the main thread, and an empty value is treated as a
				// network failure.
				final String gw = GatewayRequest.getInstance().getGateway();
				if (TextUtils.isEmpty(gw)) {
					// When the activity is already finishing, the progress is not dismissed and no
					// toast is shown.
					if (isFinishing()) {
						return;
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							wfApp.dismissProgress();
							Toast.makeText(getApplicationContext(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					// The parameters are appended with "&", so this assumes getFullUrl already has
					// a query string. The country code, device code and checksum are appended as
					// returned, without URL encoding.
					StringBuilder sb = new StringBuilder(GatewayRequest.getInstance().getFullUrl());
					sb.append("&Fun=").append("policy");
					sb.append("&op=").append("getPolicy");
					sb.append("&AreaCode=").append(wfApp.getCountryCode());
					sb.append("&devCode=").append(ScreenUtils.getDevCode());
					sb.append("&chk=").append(GatewayRequest.getInstance().getChecksum());
					final String privacyUrl = sb.toString();
					Log.logWarning(getClass(), "privacyUrl:"+privacyUrl);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							wfApp.dismissProgress();
							Fragment webFragment = new WebFragment();
							Bundle arguments = new Bundle();
							arguments.putString("Url", privacyUrl);
							arguments.putBoolean("isShowLoading", true);
							webFragment.setArguments(arguments);
							// commitAllowingStateLoss lets the fragment be added even if the
							// activity saved its state while the thread was running, where commit
							// would throw.
							getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, webFragment, "memberprivacy").commitAllowingStateLoss();
						}
					});
				}
			}
		}).start();

	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_member_register_agreement);
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_member_agreement);
	}
}
