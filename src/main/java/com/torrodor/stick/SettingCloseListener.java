/*
 * Closes the settings screen on click and returns result code 100 to the activity that started it
 * for a result.
 */
package com.torrodor.stick;

import android.view.View;

class SettingCloseListener implements View.OnClickListener {

    final Setting setting;

    SettingCloseListener(Setting setting) {
        this.setting = setting;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        setting.setResult(100);
        setting.finish();
    }
}
