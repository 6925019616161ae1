/*
 * Base for dialogs that show an OAuth sign-in page in a web view on a translucent window. onCreate
 * first builds a progress dialog. It then nests an HvWebView in a grey inner layout inside a
 * transparent root, installs the subclass's createWebViewClient, calls the subclass's
 * loadAuthPage, and only then adds the layout as content. Subclasses call showProgress and
 * hideProgress from their client callbacks. release tears down the web view and dismisses the
 * dialog.
 */
package com.galnovio.wonderfie.member.oauth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galnovio.wonderfie.view.HvWebView;

import java.util.Map;

public abstract class OAuthDialog extends Dialog {
	private RelativeLayout rootLayout;
	private RelativeLayout innerLayout;
	private HvWebView webView;
    private ProgressDialog progressDialog;
	public OAuthDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public WebView getWebView() {
		return this.webView;
	}
	
	/**
	 * progressDialog is created in onCreate, so this and showProgress must not run before
	 * onCreate.
	 */
	public void hideProgress() {
		if(this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
	}
	
	/**
	 * Exceptions during teardown are ignored, so dismiss still runs after a failed stop or
	 * destroy.
	 */
	protected void release() {
		try {
            progressDialog.dismiss();
			if(this.webView != null) {
				this.webView.stopLoading();
				this.webView.destroy();
			}
		} catch(Exception ex) {
			
		}
		this.dismiss();
	}	
	
	public void showProgress() {
		this.progressDialog.show();
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage("Loading...");
        // Any key on the progress dialog, back included, releases the whole dialog. Returning
        // false leaves the key for the progress dialog's own handling.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                release();
                return false;
            }
        });
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.getWindow().setFeatureDrawableAlpha(0, 0);
	
	    this.rootLayout = new RelativeLayout(this.getContext());
		this.innerLayout = new RelativeLayout(this.getContext());
		
        this.webView = new HvWebView(this.getContext());
		// The client is set before loadAuthPage, so the first page already passes through the
		// subclass's callbacks.
		this.webView.setWebViewClient(this.createWebViewClient());
		
		final LayoutParams root_lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		final LayoutParams inner_lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		this.rootLayout.setBackgroundColor(Color.TRANSPARENT);
		try {
            final float density = getContext().getResources().getDisplayMetrics().density;
            // A 10dp margin converted to pixels: at a density of 2.0 the web view gets 20px on
            // every side.
            final int padding = (int)(10f * density);
            inner_lp.leftMargin = padding;
            inner_lp.topMargin = padding;
            inner_lp.rightMargin = padding;
            inner_lp.bottomMargin = padding;
        }catch (Exception e){
            e.printStackTrace();
        }

		this.innerLayout.setBackgroundColor(Color.parseColor("#88888888"));
		this.innerLayout.addView(this.webView, inner_lp);
		this.innerLayout.setGravity(Gravity.CENTER);
		
		// The outer margins are raw pixels, not scaled by density: 10px on the sides and bottom,
		// 30px on top.
		int pad = 10;
		root_lp.leftMargin 		= pad;
		root_lp.rightMargin 	= pad;
		root_lp.topMargin		= pad * 3;
		root_lp.bottomMargin 	= pad;
		
		this.rootLayout.addView(this.innerLayout, root_lp);
		
		// By this point getWebView() returns the new web view, even though the layout is added to
		// the dialog only afterwards.
		this.loadAuthPage();		
		
		this.addContentView(this.rootLayout, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	
	public abstract WebViewClient createWebViewClient();
	
	public abstract void loadAuthPage();
	
	/**
	 * Result hook for sign-in dialogs. TwitterDialog calls it with null once the token is saved.
	 */
	public interface ResultCallback {
		void onResult(Map<String, Object> object);
	}
}
