/*
 * Dialog click handler that calls RtspActivity.toggleSession with the stored activity and flag,
 * but only for the positive button (which == -1).
 */
package com.torrodor.rtsp;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final boolean enabled;
    final RtspActivity activity;

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == -1) {
            RtspActivity.toggleSession(this.activity, this.enabled);
        }
    }

    ConfirmClickListener(RtspActivity rtspActivity, boolean enabled) {
        this.activity = rtspActivity;
        this.enabled = enabled;
    }
}
