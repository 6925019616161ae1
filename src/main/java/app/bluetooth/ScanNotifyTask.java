/*
 * Hands the controller's current dock and remote entry lists to the scan listener, if one was
 * given.
 */
package app.bluetooth;

class ScanNotifyTask implements Runnable {
    final ScanTask task;

    ScanNotifyTask(ScanTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.listener != null) {
            task.listener.onDevicesUpdated(task.dock.dockEntries, task.dock.remoteEntries);
        }
    }
}
