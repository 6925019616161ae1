/*
 * Each click passes index 8 and the owning Setting to Setting.openSettingDetail.
 */
package com.torrodor.integration;

import android.view.View;

class SettingOption8Listener
        implements android.view.View.OnClickListener {
    SettingOption8Listener(Setting setting) {
        super();
        this.setting = setting;
    }

    @Override
    public void onClick(View view) {
        Setting.openSettingDetail(setting, 8);
    }

    final Setting setting;
}
