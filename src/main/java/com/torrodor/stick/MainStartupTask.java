/*
 * Enters the Main screen's recording UI when run; it holds only the Main reference.
 */
package com.torrodor.stick;

class MainStartupTask implements Runnable {
    final Main main;

    MainStartupTask(Main main) {
        this.main = main;
    }

    @Override // java.lang.Runnable
    public void run() {
        Main.enterRecordingUi(main);
    }
}
