package com.torrodor.gui;

import com.android.camera.panorama.d_2;

class PanoramaExposureListener implements d_2.a {
    final PanoramaActivity activity;

    PanoramaExposureListener(PanoramaActivity panoramaActivity) {
        activity = panoramaActivity;
    }

    @Override
    public void a(boolean finish, float timeStampTaken, float viewAngleX, float viewAngleY, float exposure) {
        // A finished callback ends stitching with false; every other callback just refreshes the
        // progress display.
        if (finish) {
            activity.finishStitch(false);
        } else {
            PanoramaActivity.refreshProgress(activity);
        }
    }
}
