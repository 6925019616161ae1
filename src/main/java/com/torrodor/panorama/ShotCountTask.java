/*
 * Starts a run without an initial phase: counts the first shot, toggles modes, takes the first
 * picture.
 */
package com.torrodor.panorama;

class ShotCountTask implements Runnable{
    final PanoramaController owner;
    ShotCountTask(PanoramaController owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.shotCount += 1;
        PanoramaController.toggleModes(owner);
        owner.cameraView.takePanoramaPicture();
    }
}
