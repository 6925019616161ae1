package com.torrodor.rtsp;

/** "Connect" on the dock-not-connected dialog: opens the dock setup. */
class ConnectClickListener implements Runnable {
	final RtspActivity activity;

	ConnectClickListener(RtspActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		RtspActivity.openDockSetup(activity);
	}
}
