package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.galnovio.wonderfie.log2.Log;

/**
 * WebView of the web pages and sign-in dialogs. callWebViewMethod runs one of WebView's public no-argument
 * methods by name (onPause, onResume); removeTitleListener drops the listener told of page titles.
 */
public class HvWebView extends WebView {

	/** Told of the title of each page loaded. */
	public interface TitleListener {
		void onTitle(String title);
	}

	private TitleListener titleListener;

	public HvWebView(Context context) {
		super(context);
	}

	public HvWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Drops the given listener; null drops whichever is set. */
	public void removeTitleListener(TitleListener listener) {
		if (listener == null || listener == titleListener) {
			titleListener = null;
		}
	}

	/** Runs WebView's public no-argument method of that name; an unknown name is only logged. */
	public void callWebViewMethod(String name) {
		try {
			WebView.class.getMethod(name).invoke(this);
		} catch (Exception e) {
			Log.logWarning(HvWebView.class, "no WebView method " + name + ": " + e);
		}
	}
}
