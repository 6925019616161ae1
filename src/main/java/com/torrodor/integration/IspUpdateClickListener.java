package com.torrodor.integration;

import android.content.DialogInterface;

/**
 * The positive button of the ISP prompt (dock event 230, or 220 via Main.checkIspUpdate): runs the
 * firmware transfer of the dock, or of the remote, and shows its progress.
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
        if (remote) {
            main.cameraManager.startRemoteIsp(new IspUpdateProgressListener(main));
        } else {
            main.cameraManager.startDockIsp(new IspUpdateProgressListener(main));
        }
    }
}
