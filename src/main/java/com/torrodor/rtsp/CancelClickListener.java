package com.torrodor.rtsp;

/**
 * "Cancel" on the dock-not-connected dialog: the dialog closes and the screen goes on without the
 * dock; the dialog stays built, so it is not offered again until the dock reports a reset (301).
 */
class CancelClickListener implements Runnable {
	final RtspActivity activity;

	CancelClickListener(RtspActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
	}
}
