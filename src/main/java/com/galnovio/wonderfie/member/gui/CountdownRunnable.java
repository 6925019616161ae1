/*
 * Runs on the background thread started by BindMobileDialog.startCountdown. Once a second it posts
 * to the UI thread the seconds left in a 60-second window; when the window ends it re-enables the
 * code view and clears the dialog's countdownThread.
 */
package com.galnovio.wonderfie.member.gui;

import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfiemember.R;

/**
 * 验证码重发倒计时
 */
class CountdownRunnable implements Runnable {

	final BindMobileDialog owner;

	final long startTime;

	CountdownRunnable(BindMobileDialog owner, long startTime) {
		this.owner = owner;
		this.startTime = startTime;
	}

	@Override
	public void run() {
		while (true) {
			// Remaining milliseconds measured from startTime; 2500 ms after the start gives 57500,
			// and integer division gives 57 seconds.
			long remaining = 60000L - System.currentTimeMillis() + startTime;
			final int seconds = (int) (remaining / 1000L);
			if (remaining <= 0L) {
				owner.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						owner.sendCodeView.setEnabled(true);
						owner.sendCodeView.setText(R.string.wf_verify_code_resend);
					}
				});
				// Cleared from this background thread so that startCountdown can start a fresh
				// countdown.
				owner.countdownThread = null;
				return;
			} else {
				owner.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						owner.sendCodeView.setText(owner.activity.getString(R.string.wf_verify_code_sent, seconds));
					}
				});
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt is only logged; the loop keeps going until the time runs out.
				Log.logError(CountdownRunnable.class, "Thread sleep interrupted.");
			}
		}
	}
}
