/*
 * Saves each panorama picture into the controller's cache folder as im<N>.jpg, N being the frames
 * saved so far, lists it, then triggers the next dock move.
 */
package com.torrodor.panorama;

import com.torrodor.camera.CameraView;

import java.io.File;
import java.io.IOException;

class FrameSaver implements CameraView.PanoramaListener{
    final PanoramaController owner;
    FrameSaver(PanoramaController owner){
        this.owner = owner;
    }

    @Override
    public void onPanoramaPicture(byte[] data) {
        File file;

        if (!owner.cacheDir.exists()) {
            owner.cacheDir.mkdir();
        }

        try {
            file = PanoramaController.saveScaledFrame(owner, data, owner.cacheDir.getAbsolutePath() + File.separator + "im" + owner.frameFiles.size() + ".jpg");
            owner.frameFiles.add(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs even when saving failed, so the sequence continues with one frame fewer.
        owner.captureShot();
    }
}
