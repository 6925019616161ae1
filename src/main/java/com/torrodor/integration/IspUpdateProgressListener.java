/*
 * Shows the progress of an asset transfer in a modal progress dialog on Main. onStart replaces any
 * earlier dialog with a new one sized to max, and onProgress adds to the bar. Cancel and finish
 * close the dialog and show an error or a success alert.
 */
package com.torrodor.integration;

import android.app.ProgressDialog;

import app.bluetooth.AssetTransfer;

import com.torrodor.ui.R;

class IspUpdateProgressListener implements AssetTransfer.TransferCallback {
    private ProgressDialog progressDialog;
    final Main activity;

    IspUpdateProgressListener(Main activity) {
        this.activity = activity;
    }

    /**
     * Skipped while the activity is finishing. It dismisses only a dialog that exists and is
     * showing, and it does not clear the field.
     */
    private void dismissProgress() {
        if (!activity.isFinishing()) {
            ProgressDialog dialog = this.progressDialog;
            if (dialog != null && dialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onStart(int max) {
        dismissProgress();
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setTitle(activity.getString(R.string.ispDockTitleBarDialog));
        this.progressDialog.setMessage(activity.getString(R.string.ispMsgBarDialog));
        // Style 1 is ProgressDialog's horizontal bar.
        this.progressDialog.setProgressStyle(1);
        this.progressDialog.setProgress(0);
        this.progressDialog.setMax(max);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    @Override
    public void onProgress(int progress) {
        ProgressDialog dialog = this.progressDialog;
        if (dialog != null) {
            // The value is added, not set. For example, after onStart(100), two onProgress(10)
            // calls show 20.
            dialog.incrementProgressBy(progress);
        }
    }

    @Override
    public void onCancel() {
        dismissProgress();
        Main.showAlert(activity, activity.getString(R.string.ispErrorTitle), activity.getString(R.string.ispErrorMsg));
    }

    @Override
    public void onFinish() {
        dismissProgress();
        Main.showAlert(activity, activity.getString(R.string.ispAlertTitle), activity.getString(R.string.ispUpdateSuccess));
    }
}
