/*
 * Click handler for CommonDialog's positive button: it dismisses the dialog first when
 * dismissOnClick is set, and then forwards the click to the listener if one is present.
 */
package com.galnovio.wonderfie.dialog;

import android.view.View;

class DialogButtonListener implements android.view.View.OnClickListener {

	final CommonDialog dialog;
	final boolean dismissOnClick;
	final CommonDialog.ButtonClickListener listener;

	DialogButtonListener(CommonDialog dialog, boolean dismissOnClick,
			CommonDialog.ButtonClickListener listener) {
		this.dialog = dialog;
		this.dismissOnClick = dismissOnClick;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {

		if (dismissOnClick) {
			dialog.dismiss();
		}

		if (listener != null) {
			listener.onClick(v);
		}
	}

}
