/*
 * Runnable that calls Main.reset on the given activity with a null second argument.
 */
package com.torrodor.integration;

class ResetRunnable implements Runnable {
    final Main main;

    ResetRunnable(Main main) {
        this.main = main;
    }

    @Override
    public void run() {
        Main.reset(main, null);
    }
}
