package com.torrodor.stick;

import android.view.View;

class SettingActionListener implements View.OnClickListener {
    final Setting setting;

    SettingActionListener(Setting setting) {
        this.setting = setting;
    }

    /**
     * Delegates to Setting.startVersionCheck and ignores the clicked view.
     */
    public void onClick(View v) {
        Setting.startVersionCheck(setting);
    }
}
