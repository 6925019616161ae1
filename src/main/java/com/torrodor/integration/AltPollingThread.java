/*
 * While DockListener's altPollingEnabled stays true, calls Main.setLightEnabled(owner, false)
 * every 50 ms; the loop exits after packet 407 clears the flag.
 */
package com.torrodor.integration;

class AltPollingThread extends Thread {
    final DockListener dockListener;

    AltPollingThread(DockListener dockListener) {
        super();
        this.dockListener = dockListener;
    }

    public void run() {
        while (dockListener.altPollingEnabled) {
            Main.setLightEnabled(dockListener.owner, false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
