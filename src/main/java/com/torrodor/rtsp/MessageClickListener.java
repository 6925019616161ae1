package com.torrodor.rtsp;

import android.content.DialogInterface;

/** The OK of a message dialog (RtspActivity.showMessageDialog): the dialog closes, nothing else. */
class MessageClickListener implements DialogInterface.OnClickListener {
	final RtspActivity activity;

	MessageClickListener(RtspActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
