package com.torrodor.integration;

import android.content.DialogInterface;

import app.bluetooth.BluetoothController;
import app.bluetooth.CommandCodes;

/**
 * The positive button of the ISP prompt (dock event 230, or Main.checkIspUpdate): asks the dock,
 * or the remote, to start its firmware update. Its acknowledgement (dock event 240, remote event
 * 101) then runs the transfer with an IspUpdateProgressListener.
 */
class IspUpdateClickListener implements DialogInterface.OnClickListener {
    final Main main;
    final boolean remote;

    IspUpdateClickListener(Main main, boolean remote) {
        this.main = main;
        this.remote = remote;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BluetoothController link = remote ? main.cameraManager.getRemoteConnection()
                : main.cameraManager.getDockConnection();
        if (link != null) {
            link.writeCommand(CommandCodes.commandCode10);
        }
    }
}
