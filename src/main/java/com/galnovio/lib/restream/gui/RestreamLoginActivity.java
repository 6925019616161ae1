package com.galnovio.lib.restream.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnovio.lib.restream.RestreamApi;

import java.util.UUID;

/**
 * Restream's OAuth login in a web view: opens the login page (setting [Gw] restreamLoginUrl) for the
 * client id and redirect address, and when the page redirects there with a code, exchanges it for
 * tokens. The result is RESULT_OK once the tokens are stored, else RESULT_CANCELED.
 */
public class RestreamLoginActivity extends Activity {
    private static final String CLIENT_ID = "clientId", CLIENT_SECRET = "clientSecret", REDIRECT_URI = "redirectUri";

    private String state;
    private boolean exchanging;

    public static Intent genIntent(Context context, String clientId, String clientSecret, String redirectUri) {
        return new Intent(context, RestreamLoginActivity.class).putExtra(CLIENT_ID, clientId)
                .putExtra(CLIENT_SECRET, clientSecret).putExtra(REDIRECT_URI, redirectUri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String redirectUri = getIntent().getStringExtra(REDIRECT_URI);
        state = UUID.randomUUID().toString();
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (redirectUri != null && url.startsWith(redirectUri)) {
                    onRedirect(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        webView.loadUrl(Uri.parse(RestreamApi.loginUrl()).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", getIntent().getStringExtra(CLIENT_ID))
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("state", state).build().toString());
    }

    /** The login page's answer: a code for this login's state, or an error. */
    void onRedirect(Uri uri) {
        final String code = uri.getQueryParameter("code");
        if (exchanging) {
            return;
        }
        if (code == null || !state.equals(uri.getQueryParameter("state"))) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        exchanging = true;
        final Intent in = getIntent();
        new Thread(() -> {
            final boolean ok = RestreamApi.exchangeCode(this, in.getStringExtra(CLIENT_ID),
                    in.getStringExtra(CLIENT_SECRET), in.getStringExtra(REDIRECT_URI), code);
            runOnUiThread(() -> {
                setResult(ok ? RESULT_OK : RESULT_CANCELED);
                finish();
            });
        }).start();
    }
}
