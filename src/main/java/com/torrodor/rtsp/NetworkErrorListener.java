package com.torrodor.rtsp;

/**
 * The confirm of the network error dialog shown when a live's stream failed: the dialog may be
 * shown again, and the live goes to its end screen.
 */
class NetworkErrorListener implements Runnable {
	final RtspActivity activity;

	NetworkErrorListener(RtspActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.networkErrorDialog = null;
		activity.stopLive();
	}
}
