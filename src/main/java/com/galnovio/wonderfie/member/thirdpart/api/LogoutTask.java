/*
 * Dismisses the app-wide progress indicator; deliverResult posts it to the UI thread after each
 * login attempt.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import com.galnovio.wonderfie.WFApp;

class LogoutTask implements Runnable {
    LogoutTask(ThirdPartLogin login) {

    }

    @Override
    public void run() {
        WFApp.getInstance().dismissProgress();
    }
}
