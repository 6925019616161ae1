/*
 * Calls showReview with null on the panorama activity and then beginCapture, so that call returns
 * before a new capture starts.
 */
package com.torrodor.gui;

class PanoramaResetRunnable implements Runnable {

    final PanoramaActivity activity;

    PanoramaResetRunnable(PanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PanoramaActivity.showReview(this.activity, null);
        PanoramaActivity.beginCapture(this.activity);
    }
}
