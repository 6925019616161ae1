/*
 * Runs the mobile login fragment's verify code countdown on a worker thread, starting from the
 * given send time. Each pass posts the remaining seconds through the fragment's activity and
 * sleeps one second. The loop stops when 60 s have elapsed or getActivity() returns null, and
 * fragment.countdownThread is cleared in both cases.
 */
package com.galnovio.wonderfie.member.gui;

import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfiemember.R;

class LoginMobileFragmentCountdownTask implements Runnable {
    final MemberLoginMobileFragment fragment;
    final long startTime;

    LoginMobileFragmentCountdownTask(MemberLoginMobileFragment loginMobileFragment, long startTime) {
        this.fragment = loginMobileFragment;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        // Updates the resend button every second until 60 s have passed since startTime
        boolean breakFlag = false;
        while(breakFlag == false) {
            // For example, startTime T and now T+59200 give 800 ms and sec 0. The label then shows
            // 0 for one more pass before the reset.
            long millis = 60000L - System.currentTimeMillis() + this.startTime;
            final int sec = (int) (millis / 1000L);
            // Detachment also ends the loop. The resend reset is posted only while an activity
            // exists, so a detached fragment's button is left as last set.
            if(millis <= 0L || this.fragment.getActivity() == null) {
                if (this.fragment.getActivity() != null) {
                    this.fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.verifyCodeButton.setEnabled(true);
                            fragment.verifyCodeButton.setText(R.string.wf_verify_code_resend);
                        }
                    });
                }

                this.fragment.countdownThread = null;
                breakFlag = true;
            } else {
                this.fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.verifyCodeButton.setText(fragment.getString(R.string.wf_verify_code_sent, new Object[]{sec}));
                    }
                });

                try {
                    Thread.sleep(1000L);
                    continue;
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop continues until time runs out or the
                    // fragment detaches.
                    Log.logError(LoginMobileFragmentCountdownTask.class, "Thread sleep interrupted.");
                    continue;
                }
            }
        }

    }
}
