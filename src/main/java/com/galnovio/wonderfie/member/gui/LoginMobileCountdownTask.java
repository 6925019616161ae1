/*
 * Runs on a worker thread and is given the time the code was sent. Each pass posts the remaining
 * seconds to the UI thread through the dialog's activity, then sleeps one second. When time runs
 * out, it re-enables the verify code view with the resend label, clears dialog.countdownThread and
 * leaves the loop. Widget changes go through runOnUiThread because this loop runs off the UI
 * thread.
 */
package com.galnovio.wonderfie.member.gui;

import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfiemember.R;

class LoginMobileCountdownTask implements Runnable {
    final MemberLoginMobileDialog dialog;
    final long startTime;

    LoginMobileCountdownTask(MemberLoginMobileDialog loginMobileDialog, long startTime) {
        this.dialog = loginMobileDialog;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        // Updates the resend button every second until 60 s have passed since startTime
        boolean breakFlag = false;
        while(breakFlag == false) {
            // Remaining time in ms. For example, startTime T and now T+13500 give 46500, so sec is
            // 46. The loop ends only once millis is 0 or below. Because sec truncates, 999 ms
            // shows as 0.
            long millis = 60000L - System.currentTimeMillis() + this.startTime;
            int sec = (int) (millis / 1000L);
            if(millis <= 0L) {
                this.dialog.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.verifyCodeView.setEnabled(true);
                        dialog.verifyCodeView.setText(R.string.wf_verify_code_resend);
                    }
                });
                this.dialog.countdownThread = null;
                breakFlag = true;
            } else {
                this.dialog.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.verifyCodeView.setText(dialog.activity.getString(R.string.wf_verify_code_sent, new Object[]{sec}));
                    }
                });

                try {
                    Thread.sleep(1000L);
                    continue;
                } catch (InterruptedException e) {
                    // An interrupt is only logged and the loop runs again; it does not end the
                    // countdown.
                    Log.logError(this.getClass(), "Thread sleep interrupted.");
                    continue;
                }
            }
        }

    }
}
