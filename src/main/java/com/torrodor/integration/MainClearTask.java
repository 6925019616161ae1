/*
 * On run, clears main's pending capture by passing null to Main.resetPendingCapture.
 */
package com.torrodor.integration;

class MainClearTask
        implements Runnable {
    MainClearTask(Main main) {
        super();
        this.main = main;
    }

    @Override
    public void run() {
        Main.resetPendingCapture(main, null);
    }

    final Main main;
}
