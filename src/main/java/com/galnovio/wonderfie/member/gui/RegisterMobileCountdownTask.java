package com.galnovio.wonderfie.member.gui;

import android.app.Activity;

import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfiemember.R;

/**
 * Worker-thread countdown for the register resend button. It reads fragment.lastActivityTime on every
 * tick, so a new send time takes effect on the next pass.
 */
class RegisterMobileCountdownTask implements Runnable {
    final MemberRegisterMobileFragment fragment;

    RegisterMobileCountdownTask(MemberRegisterMobileFragment memberRegisterMobileFragment) {
        this.fragment = memberRegisterMobileFragment;
    }

    @Override
    public void run() {
        // Updates the resend button every second until 60 s have passed since the code was sent
        boolean breakFlag= false;
        while(!breakFlag) {
            // For example, a send at T and now T+30400 give 29600 ms, so sec is 29.
            long millis = 60000L - System.currentTimeMillis() + fragment.lastActivityTime;
            final int sec = (int) (millis / 1000L);
            // Read once per pass, so the null test and the post below use the same activity
            // reference.
            final Activity activity = fragment.getActivity();
            // Unlike the login countdowns, this tests sec rather than millis. With 700 ms left,
            // sec is already 0, so the resend label returns up to a second before the full 60 s. A
            // null activity also ends the loop and skips the UI reset.
            if(sec <= 0 || activity == null) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.verifyCodeButton.setEnabled(true);
                            fragment.verifyCodeButton.setText(R.string.wf_verify_code_resend);
                        }
                    });
                }

                // Cleared whenever the loop ends, whichever condition stopped it.
                fragment.watchThread = null;
                breakFlag = true;
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.verifyCodeButton.setText(fragment.getString(R.string.wf_verify_code_sent, new Object[]{sec}));
                    }
                });

                try {
                    Thread.sleep(1000L);
                    continue;
                } catch (InterruptedException e) {
                    Log.logError(RegisterMobileCountdownTask.class, "Thread sleep interrupted.");
                    continue;
                }
            }
        }

    }
}
