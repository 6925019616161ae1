/*
 * Polls the mosaic processor's progress every 100 ms while the activity's saving flag is set and
 * posts each value to the save progress bar through the activity's handler.
 */
package com.torrodor.gui;

class PanoramaProgressThread extends Thread {
    final PanoramaActivity activity;

    PanoramaProgressThread(PanoramaActivity panoramaActivity) {
        super();
        activity = panoramaActivity;
    }

    @Override
    public void run() {
        while (activity.saving) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // saving is checked again after the sleep so no progress is read once saving has
            // ended; the handler and finishing checks skip posting to a closing activity.
            if (activity.saving) {
                final int progress = activity.mosaicFrameProcessor.getProgress(true, activity.isAborting);
                if (activity.handler != null && !activity.isFinishing()) {
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.saveProgressBar.setProgress(progress);
                        }
                    });
                }
            }
        }
    }
}
