/*
 * A progress dialog inflated from a fixed layout, with an optional message and a way to rotate the
 * whole content view.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;

public class LoadingDialog extends Dialog{

	private View rootView;
	private TextView messageText;
	private View container;
	public LoadingDialog(Context context) {
		super(context,R.style.PreviewDialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		rootView = inflater.inflate(R.layout.progressdialog, null);
		setContentView(rootView);

		container = rootView.findViewById(R.id.pd_container);
		messageText = (TextView) rootView.findViewById(R.id.tv_loading);
	}

	
	public void setMessage(CharSequence msg) {
		// Null or empty messages are ignored and the default background is kept; a non-empty
		// message also turns the container white.
		if (container != null && messageText != null && !TextUtils.isEmpty(msg)) {
			container.setBackgroundColor(Color.WHITE);
			messageText.setText(msg);
		}
	}


	/**
	 * Rotates the whole root view by the given degrees about its pivot.
	 */
	public void rotate(float value) {
		rootView.setRotation(value);
	}
}
