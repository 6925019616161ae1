/*
 * On click, shows a blocking progress with an empty title and message, then runs SettingSyncTask
 * on a new thread so its work stays off the UI thread.
 */
package com.torrodor.integration;

import android.view.View;

import com.galnovio.wonderfie.WFApp;

class SettingShareClickListener implements View.OnClickListener {
    final Setting setting;

    SettingShareClickListener(Setting setting) {
        this.setting = setting;
    }

    @Override
    public void onClick(View view) {
        WFApp.getInstance().showBlockingProgress(this.setting, "", "", false);
        new Thread(new SettingSyncTask(this.setting)).start();
    }
}
