/*
 * Each click passes index 6 and the owning Setting to Setting.openSettingDetail.
 */
package com.torrodor.integration;

import android.view.View;

class SettingOption6Listener
        implements android.view.View.OnClickListener {
    SettingOption6Listener(Setting setting) {
        super();
        this.setting = setting;
    }

    @Override
    public void onClick(View view) {
        Setting.openSettingDetail(setting, 6);
    }

    final Setting setting;
}
