/*
 * While the listener's altPollingEnabled flag stays true, calls Main.setLightEnabled(owner, false)
 * every 50 ms; an interrupt only prints its stack trace and the loop continues.
 */
package com.torrodor.integration;

class AltFlagPollingThread extends Thread {
    final SecondaryDockListener dockListener;

    AltFlagPollingThread(SecondaryDockListener dockListener) {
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
