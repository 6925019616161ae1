/*
 * Signs in with Twitter through twitter4j's OAuth request-token flow in OAuthDialog's web view.
 * loadAuthPage gets a request token on a background thread and posts the authentication URL to the
 * web view through the handler. When a page start carries oauth_verifier, a second thread
 * exchanges the request token and verifier for an access token and passes it to
 * TwitterLogin.saveToken. It then posts the dismissal and callback.onResult(null) back through the
 * handler. The twitter and requestToken fields link the two threads, so the exchange works only
 * after loadAuthPage has set them.
 */
package com.galnovio.wonderfie.member.oauth;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnovio.wonderfie.member.ThirdPartyConfig;
import com.galnovio.wonderfie.member.thirdpart.api.TwitterLogin;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterDialog extends OAuthDialog {

	private ResultCallback callback;
	private Twitter		 twitter;
	private RequestToken requestToken;
	/**
	 * Bound to the looper of the thread that constructs the dialog. Work posted from the
	 * background threads runs there.
	 */
	private Handler 	handler = new Handler();
	private final static String CONSUMER_KEY = ThirdPartyConfig.twitterAppKey;
	private final static String CONSUMER_SECRET = ThirdPartyConfig.twitterAppSecret;
	
	public TwitterDialog(Context context, ResultCallback callback) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.callback = callback;
	}
	
	@Override
	public WebViewClient createWebViewClient() {
		WebViewClient client = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				TwitterDialog.super.hideProgress();
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Only the first two query parameters are checked for the verifier. For example,
				// "cb?oauth_token=t&oauth_verifier=v" gives "v". If neither of the first two holds
				// it, the verifier is "".
				if(url.indexOf("oauth_verifier=") != -1) {
					String[] arr = url.split("\\?")[1].split("&");
					final String oauthVerifier;
					
					if(arr[0].startsWith("oauth_verifier")) {
						oauthVerifier = arr[0].split("=")[1];
					} else if(arr[1].startsWith("oauth_verifier")) {
						oauthVerifier = arr[1].split("=")[1];
					} else {
						oauthVerifier = "";
					}
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The token exchange is a network call, so it runs off the
								// handler's thread. On TwitterException only the stack trace is
								// printed, and the dialog stays open without calling back.
								AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, oauthVerifier);
								TwitterLogin.saveToken(accessToken);
								handler.post(new Runnable() {

									@Override
									public void run() {
										view.stopLoading();
										dismiss();
										callback.onResult(null);
									}
								});
								
							} catch (TwitterException e) {
								e.printStackTrace();
							}
						}
					}).start();
					
				} else {
					// The progress dialog is shown on each ordinary page start and hidden again in
					// onPageFinished.
					TwitterDialog.super.showProgress();
					super.onPageStarted(view, url, favicon);
				}
			}
			
			@Override	
			public void onReceivedSslError( WebView view, SslErrorHandler handler, android.net.http.SslError error ) {
				handler.cancel();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		};
		return client;
	}
	
	@Override
	public void loadAuthPage() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// config
				twitter = new TwitterFactory().getInstance();
				// A new Twitter instance with the app's consumer key and secret, built on this
				// thread before the request token is fetched.
				twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
				try {
					requestToken = twitter.getOAuthRequestToken();
					
					// oauth auth
					final String authUrl = requestToken.getAuthenticationURL()+"&force_login=true";
					
					
					// The URL is loaded through the handler, so the web view is touched only on
					// the handler's thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							getWebView().loadUrl(authUrl);
						}
					});
					
				} catch (TwitterException e) {
					// On failure nothing is posted, so the web view loads no page.
					e.printStackTrace();
				}
			}
		}).start();
	}
}
