/*
 * Resets the Main screen's face tracker when run, and does nothing if no tracker exists.
 */
package com.torrodor.stick;

class MainUpdateRunnable implements Runnable {
    final Main main;

    MainUpdateRunnable(Main main) {
        this.main = main;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (main.faceTracker != null) {
            main.faceTracker.reset();
        }
    }
}
