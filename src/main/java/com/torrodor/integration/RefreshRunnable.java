/*
 * Posted by DockListener two seconds after packet 401 starts a video countdown; calls
 * sendRemoteCommandQ on the owner's cameraManager.
 */
package com.torrodor.integration;

class RefreshRunnable implements Runnable {
    final DockListener dockListener;

    RefreshRunnable(DockListener dockListener) {
        super();
        this.dockListener = dockListener;
    }

    public void run() {
        dockListener.owner.cameraManager.sendRemoteCommandQ();
    }
}
