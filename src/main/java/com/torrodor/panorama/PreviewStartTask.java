/*
 * Locks auto exposure on the controller's camera view; prepareCapture() posts it 1500 ms in.
 */
package com.torrodor.panorama;

class PreviewStartTask implements Runnable{
    final PanoramaController owner;
    PreviewStartTask(PanoramaController owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.cameraView.lockAutoExposure();
    }
}
