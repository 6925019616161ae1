/*
 * Fades out the Main screen's view and requests a single frame from the camera view;
 * MainCommandListener runs it for code 804 while recording.
 */
package com.torrodor.stick;

class MainRestartTask implements Runnable {
    final Main main;

    MainRestartTask(Main main) {
        this.main = main;
    }

    @Override // java.lang.Runnable
    public void run() {
        Main.fadeOutView(main);
        main.cameraView.requestOneShotFrame();
    }
}
