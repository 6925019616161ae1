/*
 * Drives one ProgressDialog through a firmware transfer. onStart builds a fresh dialog sized to
 * the transfer, and onProgress adds each step. onCancel or onFinish closes it and shows a result
 * through RtspActivity.showMessageDialog. The field is replaced only in onStart.
 */
package com.torrodor.rtsp;

import android.app.ProgressDialog;

import com.torrodor.ui.R;

import app.bluetooth.AssetTransfer;

/** Shows a firmware transfer's progress and tells how it ended. */
class IspCallback implements AssetTransfer.TransferCallback {
	private ProgressDialog progressDialog;
	final RtspActivity activity;

	IspCallback(RtspActivity activity) {
		this.activity = activity;
	}

	private void dismissProgress() {
		// Skipped on a finishing activity; the isShowing check makes a second call do nothing.
		if (!activity.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onStart(int max) {
		// Closes a dialog left from an earlier transfer first, so two never stack.
		dismissProgress();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(activity.getString(R.string.ispDockTitleBarDialog));
		progressDialog.setMessage(activity.getString(R.string.ispMsgBarDialog));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(max);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public void onProgress(int progress) {
		if (progressDialog != null) {
			// incrementProgressBy adds to the bar, so progress is a step, not a total: three calls
			// of 100 with max 300 fill the bar.
			progressDialog.incrementProgressBy(progress);
		}
	}

	@Override
	public void onCancel() {
		dismissProgress();
		RtspActivity.showMessageDialog(activity, activity.getString(R.string.ispErrorTitle), activity.getString(R.string.ispErrorMsg));
	}

	@Override
	public void onFinish() {
		dismissProgress();
		RtspActivity.showMessageDialog(activity, activity.getString(R.string.ispAlertTitle), activity.getString(R.string.ispUpdateSuccess));
	}
}
