/*
 * After a remote connect attempt, shows the remote list's spinner on success and redraws the list
 * whatever the result.
 */
package com.torrodor.device;

import app.bluetooth.DockController;

class RemoteScanCallback implements DockController.ConnectResultListener {

    final ScanList activity;

    RemoteScanCallback(ScanList activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean isSuccessful) {
        if (activity.remoteAdapter != null) {
            if (isSuccessful) {
                activity.remoteAdapter.setShowProgress(true);
            }
            activity.remoteAdapter.notifyDataSetChanged();
        }
    }

}
