/*
 * On run, clears main's pending live reference, installs a connect listener on liveAction whose
 * two callbacks take no action, and resets the live state.
 */
package com.torrodor.integration;

import com.torrodor.live.LiveSession;

class LiveStartTask
        implements Runnable {
    LiveStartTask(Main main) {
        super();
        this.main = main;
    }

    @Override
    public void run() {
        Main.resetPendingLive(main, null);
        main.liveAction.setConnectListener(new LiveSession.ConnectListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onConnectFailed(int i) {
            }
        });
        main.resetLiveState();
        // setMode(0) is applied only while elapsedMillis is under 180000, so 179999 changes the
        // mode and 180000 leaves it unchanged.
        if (main.elapsedMillis < 180000L)
            main.setMode(0);
    }

    final Main main;
}
