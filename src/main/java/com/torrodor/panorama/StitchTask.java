/*
 * Stitches the controller's saved frames in unaligned mode, then sets threadState to 9 and stops
 * the capture.
 */
package com.torrodor.panorama;

class StitchTask implements Runnable{
    final PanoramaController owner;
    StitchTask(PanoramaController owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.stitcher.startStitch(owner.frameFiles, false);
        owner.threadState = 9;
        owner.stopCapture();
    }
}
