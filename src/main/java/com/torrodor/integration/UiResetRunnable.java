/*
 * Run on the UI thread by ResetFlagTask; ends the recording through owner.finishRecordingDefault.
 */
package com.torrodor.integration;

final class UiResetRunnable implements Runnable {
    final ResetFlagTask task;

    UiResetRunnable(ResetFlagTask task) {
        this.task = task;
    }

    public void run() {
        task.dockListener.owner.finishRecordingDefault();
    }
}
