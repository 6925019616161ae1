/*
 * Posted by SecondaryDockListener two seconds after packet 20 starts a video countdown; calls
 * sendRemoteCommandQ on the owner's cameraManager.
 */
package com.torrodor.integration;

class SecondaryRefreshRunnable implements Runnable {
    final SecondaryDockListener dockListener;

    SecondaryRefreshRunnable(SecondaryDockListener dockListener) {
        super();
        this.dockListener = dockListener;
    }

    public void run() {
        dockListener.owner.cameraManager.sendRemoteCommandQ();
    }
}
