package com.galnovio.wonderfie.download;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.manager.Analytics;
import com.galnovio.wonderfiesource.R;

import java.io.File;

/**
 * Transfers one file of a task on the manager's executor.
 */
class DownloadRunnable implements Runnable {
    final DownloadManager.DownloadTask task;
    final String saveDir;
    final String url;
    /** Failed transfers of this file so far; the third one gives the file up. */
    int failedAttempts;

    DownloadRunnable(DownloadManager.DownloadTask task, String saveDir, String url) {
        this.task = task;
        this.saveDir = saveDir;
        this.url = url;
    }

    @Override
    public void run() {
        DownloadManager manager = task.getOwner();
        // Waits in a loop because a wakeup does not prove paused was cleared.
        synchronized (manager.pauseLock) {
            while (manager.paused) {
                try {
                    manager.pauseLock.wait();
                } catch (Throwable e) {}
            }
        }
        task.running = false;

        if (task.isCancelled()) {
            return;
        }

        long start = System.currentTimeMillis();
        String gaNetwork = WFApp.getInstance().getString(R.string.ga_network);
        String gaLabel = WFApp.getInstance().getString(R.string.ga_download);
        long lastLen = 0;
        // Bytes already on disk are noted so the speed counts only this run.
        File temp = new File(saveDir + task.tempSuffix);
        if (temp.exists()) {
            lastLen = temp.length();
        }
        boolean ret = DownloadManager.DownloadTask.download(task, url, saveDir);
        if(task.isCancelled()) {
            return;
        }
        if (!ret) {
            // A failed or paused transfer is queued again, three tries in all, and resumes from its
            // .temp file. A paused retry waits on pauseLock. Cancelled tasks returned above and are
            // not retried.
            if (++failedAttempts < 3) {
                task.getOwner().executor.execute(this);
            }

            Analytics.getInstance().sendEvent(gaNetwork, gaLabel, "-1k/s", null);
        } else {
            // For example, 512,000 new bytes in 2 s is 500 KB / 2 = 250 k/s.
            File target = new File(saveDir);
            // speed in KB per second
            int sp = (int) ((target.length() - lastLen) / 1024.0F
                    / ((System.currentTimeMillis() - start) / 1000.0F));
            Analytics.getInstance().sendEvent(gaNetwork, gaLabel, sp + "k/s", null);
        }
    }
}
