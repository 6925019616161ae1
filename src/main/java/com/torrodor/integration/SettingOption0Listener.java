/*
 * Each click passes index 0 and the owning Setting to Setting.openSettingDetail.
 */
package com.torrodor.integration;

import android.view.View;

class SettingOption0Listener
        implements android.view.View.OnClickListener {
    SettingOption0Listener(Setting setting) {
        super();
        this.setting = setting;
    }

    @Override
    public void onClick(View view) {
        Setting.openSettingDetail(setting, 0);
    }

    final Setting setting;
}
