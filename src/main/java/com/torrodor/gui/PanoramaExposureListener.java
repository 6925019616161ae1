/*
 * Mosaic progress callback: a finished report ends stitching through finishStitch(false), any
 * other report calls refreshProgress; the timestamp, angles and exposure are ignored.
 */
package com.torrodor.gui;

import com.android.camera.panorama.MosaicFrameProcessor;

class PanoramaExposureListener implements MosaicFrameProcessor.ProgressListener {
    final PanoramaActivity activity;

    PanoramaExposureListener(PanoramaActivity panoramaActivity) {
        activity = panoramaActivity;
    }

    @Override
    public void onProgress(boolean finish, float timeStampTaken, float viewAngleX, float viewAngleY, float exposure) {
        if (finish) {
            activity.finishStitch(false);
        } else {
            PanoramaActivity.refreshProgress(activity);
        }
    }
}
