/*
 * Fragment that shows a web page in an HvWebView, with the URL and options read from its
 * arguments. It can expose a JavaScript bridge class named in the arguments, and when a page
 * finishes it hides the progress bar and passes the page title to resultHandler if one is set.
 * Without a network it shows an error view instead. The lifecycle methods pause, resume and
 * destroy the web view.
 */
package com.galnovio.wonderfie.gui;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.JsInterface;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.view.HvWebView;

public class WebFragment extends BaseFragment {

	private HvWebView webView;
	private ProgressBar loadingBar;
	private boolean showLoading = true;
	private MessagePairCallback resultHandler;
	private JsInterface jsInterface;

	private void hideLoading() {
		if (showLoading) {
			loadingBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		webView = (HvWebView) getView().findViewById(R.id.webview);
		loadingBar = (ProgressBar) getView().findViewById(R.id.pb_loading);

		webView.removeTitleListener(null);

		Bundle args = getArguments();
		if (args != null) {
			String url = args.getString("Url");
			showLoading = args.getBoolean("isShowLoading", true);

			if(!showLoading){
				hideLoading();
			}

			Log.logDebug(WebFragment.class, "load url:"+url);
			// The bridge class is built with its no-argument constructor and exposed to page
			// scripts as JsInterface. Any failure is printed and the page loads without it.
			String jsBridge = args.getString("JsInterface", null);
			if (jsBridge != null && !TextUtils.isEmpty(jsBridge)) {
				try {
					jsInterface = (JsInterface) Class.forName(jsBridge).newInstance();
					jsInterface.setWebview(webView);
					jsInterface.setActivity((BaseActivity) getActivity());
					webView.addJavascriptInterface(jsInterface, "JsInterface");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!TextUtils.isEmpty(url)) {
				webView.loadUrl(url);
			}

			// The client is attached only when arguments exist; pages that finish after the
			// fragment has lost its activity are ignored.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (getActivity() == null) {
						return;
					}
					hideLoading();
					if (resultHandler != null) {
						Message msg = new Message();
						msg.obj = webView.getTitle();
						resultHandler.handle(null, msg);
					}
				}
			});
		}
        // Checked whether or not there are arguments; it hides the web view and spinner and shows
        // the error layout.
        if(!ScreenUtils.isNetworkAvailable()){
            View networkErrorView = getView().findViewById(R.id.ll_networkerror);
            networkErrorView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            hideLoading();
        }
	}

	@Override
	public void onDestroy() {
		// Set to null after destroy so any later pause or resume call skips it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (webView != null) {
			// pauseTimers acts on every web view in the process, not just this one.
			webView.pauseTimers();
			webView.callWebViewMethod("onPause");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			webView.resumeTimers();
			webView.callWebViewMethod("onResume");
		}
	}

	@Override
	protected int getContentLayoutRes() {
		return R.layout.base_web;
	}
}
