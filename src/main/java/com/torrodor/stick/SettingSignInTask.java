/*
 * Runs a version check, then switches to the settings screen's UI thread to dismiss the progress
 * indicator. On success it shows the upgrade dialog; otherwise it toasts the checker's message.
 */
package com.torrodor.stick;

import android.text.TextUtils;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.manager.VersionChecker;

class SettingSignInTask implements Runnable {
    final Setting setting;

    SettingSignInTask(Setting setting) {
        this.setting = setting;
    }

    public void run() {
        // Declared final so the inner runnable can capture the result.
        final boolean success = VersionChecker.getInstance().checkVersion(setting);
        setting.runOnUiThread(new Runnable() {
            public void run() {
                WFApp.getInstance().dismissProgress();
                if (success) {
                    VersionChecker.getInstance().showUpgradeDialog();
                    return;
                }
                String message = VersionChecker.getInstance().getMessage();
                // A null or empty message shows no toast, so a failed check can end without any
                // visible note.
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(setting, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
