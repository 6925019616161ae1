/*
 * Finishes the Setting screen with result code 100, set before finish so the calling activity
 * receives it.
 */
package com.torrodor.integration;

import android.view.View;

class SettingDoneListener implements View.OnClickListener {
    final Setting setting;

    SettingDoneListener(Setting setting) {
        this.setting = setting;
    }

    @Override
    public void onClick(View view) {
        this.setting.setResult(100);
        this.setting.finish();
    }
}
