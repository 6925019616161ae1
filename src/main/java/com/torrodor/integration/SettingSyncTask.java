/*
 * Checks for a newer version, then reports the outcome on the UI thread: the progress indicator is
 * dismissed, a successful check opens the upgrade dialog, and a failed one shows the checker's
 * message as a short toast.
 */
package com.torrodor.integration;

import android.text.TextUtils;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.manager.VersionChecker;

class SettingSyncTask
        implements Runnable {
    SettingSyncTask(Setting setting) {
        super();
        this.setting = setting;
    }

    @Override
    public void run() {
        final boolean success;
        success = VersionChecker.getInstance().checkVersion(setting);
        // checkVersion runs on whichever thread calls run, and the UI work is posted through
        // runOnUiThread; success is final so that the inner Runnable can read it.
        setting.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WFApp.getInstance().dismissProgress();
                if (success) {
                    VersionChecker.getInstance().showUpgradeDialog();
                } else {
                    String message = VersionChecker.getInstance().getMessage();
                    // An empty or null message shows no toast.
                    if (!TextUtils.isEmpty(message))
                        Toast.makeText(setting, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    final Setting setting;
}
