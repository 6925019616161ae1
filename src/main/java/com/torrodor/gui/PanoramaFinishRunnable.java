/*
 * Calls PanoramaActivity.showReview with null and then finishes the activity, so showReview runs
 * before finish.
 */
package com.torrodor.gui;

class PanoramaFinishRunnable implements Runnable {

    final PanoramaActivity activity;

    PanoramaFinishRunnable(PanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PanoramaActivity.showReview(this.activity, null);
        this.activity.finish();
    }
}
