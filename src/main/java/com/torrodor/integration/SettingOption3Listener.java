/*
 * Each click passes index 3 and the owning Setting to Setting.openSettingDetail.
 */
package com.torrodor.integration;

import android.view.View;

class SettingOption3Listener
        implements android.view.View.OnClickListener {
    SettingOption3Listener(Setting setting) {
        super();
        this.setting = setting;
    }

    @Override
    public void onClick(View view) {
        Setting.openSettingDetail(setting, 3);
    }

    final Setting setting;
}
