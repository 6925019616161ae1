/*
 * While SecondaryDockListener's pollingEnabled stays true, calls Main.setFlashEnabled(owner,
 * false) every 50 ms; an interrupt only prints its stack trace and the loop continues.
 */
package com.torrodor.integration;

class FlagPollingThread extends Thread {
    final SecondaryDockListener dockListener;

    FlagPollingThread(SecondaryDockListener dockListener) {
        super();
        this.dockListener = dockListener;
    }

    public void run() {
        while (dockListener.pollingEnabled) {
            Main.setFlashEnabled(dockListener.owner, false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
