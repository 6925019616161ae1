/*
 * Starts a run with an initial phase: toggles modes, then sends the first dock move.
 */
package com.torrodor.panorama;

class ShotTask implements Runnable{
    final PanoramaController owner;
    ShotTask(PanoramaController owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        PanoramaController.toggleModes(owner);
        owner.captureShot();
    }
}
