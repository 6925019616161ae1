/*
 * Runs Instagram's implicit-token sign-in inside OAuthDialog's web view. loadAuthPage opens the
 * authorize page. The WebViewClient checks each page start, and once a URL carries access_token it
 * stores the token in the app's data preferences under "Instagram_Token", stops loading, dismisses
 * the dialog and calls the listener with two nulls.
 */
package com.galnovio.wonderfie.member.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.ThirdPartyConfig;

public class InstagramDialog extends OAuthDialog {

	private MessagePairCallback listener;
	private Activity			activity;
	
	public InstagramDialog(Context context, MessagePairCallback listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		// The context is cast to Activity, so any other Context fails here with
		// ClassCastException.
		this.activity = (Activity)context;
		this.listener = listener;
	}
	
	@Override
	public WebViewClient createWebViewClient() {
		WebViewClient client = new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
				// the fragment carries the access token, so it is left out of the log
				Log.logDebug(getClass(), "instagram url:"+url.split("#")[0]);
				// The token is the text after the first '#' and then after the first '='. For
				// example, ".../cb#access_token=abc" yields "abc".
				if(url.contains("access_token")) {
					String[] arr = url.split("#");
					arr = arr[1].split("=");
					
					String token = arr[1];
					Log.logDebug(getClass(), "instagram token received");
					SharedPreferences pref = WFApp.getInstance().getDataPreferences();
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("Instagram_Token", token);
					// commit writes synchronously, so the token is saved before the listener runs.
					edit.commit();
					view.stopLoading();
					InstagramDialog.this.dismiss();
					if(listener != null) {
						listener.handle(null, null);
					}
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
				// Every navigation is loaded in the same web view, so redirects stay in the dialog
				// and reach onPageStarted.
				view.loadUrl(url);
				return true;
			}
			
			public void onReceivedSslError( WebView view, SslErrorHandler handler, android.net.http.SslError error ) {
				// Any SSL error cancels that load.
				handler.cancel();
			}
		};
		return client;
	}
	
	@Override
	public void loadAuthPage() {
		// [Instagram] authUrl names the sign-in page's address (a stand-in's on this machine); Instagram's own by default.
		String authUrl = ConfigManager.getInstance().getString("Instagram", "authUrl");
		// The query is appended in both cases. response_type=token asks for the token in the
		// redirect's fragment, which onPageStarted parses.
		authUrl = (authUrl.isEmpty() ? "https://instagram.com/oauth/authorize/" : authUrl) + "?client_id=";
		authUrl += ThirdPartyConfig.instagramAppKey+"&redirect_uri=" + ThirdPartyConfig.instagramAppUrl + "&response_type=token";
		super.getWebView().loadUrl(authUrl);
	}
}
