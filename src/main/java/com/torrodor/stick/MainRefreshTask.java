/*
 * After a photo trigger, fades out a view only when the countdown is 0 seconds, then registers the
 * face listener with argument 1.
 */
package com.torrodor.stick;

class MainRefreshTask implements Runnable {
    final Main main;

    MainRefreshTask(Main main) {
        this.main = main;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (main.timerSeconds == 0) {
            Main.fadeOutView(main);
        }
        Main.registerFaceListener(main, 1);
    }
}
