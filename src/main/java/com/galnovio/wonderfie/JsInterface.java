/*
 * Object that a WebView page can call: close() finishes the attached activity, so setActivity must
 * run before the page calls it. The webview field is only stored and returned.
 */
package com.galnovio.wonderfie;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.galnovio.wonderfie.gui.BaseActivity;

public class JsInterface {

	private WebView webview;
	private BaseActivity activity;

	public JsInterface(){

	}
	
	public BaseActivity getActivity() {
		return activity;
	}
	
	public WebView getWebview(){
		return this.webview;
	}
	
	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}
	
	public void setWebview(WebView webview){
		this.webview = webview;
	}
	
	@JavascriptInterface
	public void close(){
		this.activity.finish();
	}
	
}
