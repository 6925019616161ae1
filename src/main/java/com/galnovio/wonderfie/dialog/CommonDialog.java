/*
 * A dialog with a title, a message, a replaceable content area and up to two text buttons, all
 * inflated from one layout in the constructor. The title and each button become visible only when
 * their setter is called. Clicks go to a ButtonClickListener. The negative button always dismisses
 * first; the positive button dismisses unless setPositiveButtonWithDismiss is passed false.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;

public class CommonDialog extends Dialog {

	private TextView messageText, titleText;
	private TextView positiveButton, negativeButton;
	private LinearLayout contentLayout, buttonLayout;


	public CommonDialog(Context context) {
		super(context, R.style.PreviewDialog);
		setContentView(R.layout.dialog);

		contentLayout = (LinearLayout) findViewById(R.id.ll_content);
		buttonLayout = (LinearLayout) findViewById(R.id.ll_btn_content);
		positiveButton = (TextView) findViewById(R.id.btn_positive);
		negativeButton = (TextView) findViewById(R.id.btn_negative);
		titleText = (TextView) findViewById(R.id.tv_title);
		messageText = (TextView) findViewById(R.id.tv_message);
	}

	
	public void setMessage(int msgId) {
		messageText.setText(msgId);
	}

	
	public void setMessage(String msg) {
		messageText.setText(msg);
	}

	
	/**
	 * Dismisses before calling the listener, so the listener runs with the dialog already closed;
	 * a null listener just dismisses.
	 */
	public void setNegativeButton(int stringId, final ButtonClickListener listener) {
		negativeButton.setVisibility(View.VISIBLE);
		
		
		
		negativeButton.setText(stringId);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		
		
	}

	
	/**
	 * Same as setPositiveButtonWithDismiss with dismiss set to true.
	 */
	public void setPositiveButton(int stringId, ButtonClickListener listener) {
		positiveButton.setVisibility(View.VISIBLE);

		
		positiveButton.setText(stringId);
		positiveButton.setOnClickListener(new DialogButtonListener(this, true, listener));
	}

	
	
	public void setPositiveButtonWithDismiss(int stringId, ButtonClickListener listener, boolean dismiss) {

		positiveButton.setVisibility(View.VISIBLE);
		positiveButton.setText(stringId);
		positiveButton.setOnClickListener(new DialogButtonListener(this, dismiss, listener));
	}

	
	/**
	 * Dialog.setTitle(CharSequence) is not overridden and does not touch titleText, so string
	 * titles must come through here.
	 */
	public void setTitle2(String title) {
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(title);
	}
	
	/**
	 * 清除一般content的view内容添加指定view
	 * @param view
	 */
	public void setContent(View view){
		// Anything already in the content area, including the message view if the layout placed it
		// there, is removed.
		contentLayout.removeAllViews();
		contentLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	
	}
	
	/**
	 * Overridden so that a resource title appears in the layout's title view instead of the window
	 * title.
	 */
	@Override
	public void setTitle(int titleId) {
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(titleId);
	}

	/**
	 * Receives the view of the button that was clicked.
	 */
	public interface ButtonClickListener {
		void onClick(View v);
	}
}
