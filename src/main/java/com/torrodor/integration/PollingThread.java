/*
 * While DockListener's pollingEnabled stays true, calls Main.setFlashEnabled(owner, false) every
 * 50 ms; the loop exits after packet 407 clears the flag.
 */
package com.torrodor.integration;

class PollingThread extends Thread {
    final DockListener dockListener;

    PollingThread(DockListener dockListener) {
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
