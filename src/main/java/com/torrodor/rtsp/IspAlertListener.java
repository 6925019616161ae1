package com.torrodor.rtsp;

import android.content.DialogInterface;

import app.bluetooth.BluetoothController;
import app.bluetooth.CommandCodes;

/**
 * The update button of the ISP prompt: asks the dock, or the remote, to start its firmware update;
 * its acknowledgement (dock 240, remote 101) runs the transfer with an IspCallback.
 */
class IspAlertListener implements DialogInterface.OnClickListener {
	final RtspActivity activity;
	final boolean remote;

	IspAlertListener(RtspActivity activity, boolean remote) {
		this.activity = activity;
		this.remote = remote;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		BluetoothController link = remote ? activity.deviceClient.getRemoteConnection() : activity.deviceClient.getDockConnection();
		if (link != null) {
			link.writeCommand(CommandCodes.commandCode10);
		}
	}
}
