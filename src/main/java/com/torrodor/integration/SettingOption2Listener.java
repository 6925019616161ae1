/*
 * Each click passes index 2 and the owning Setting to Setting.openSettingDetail.
 */
package com.torrodor.integration;

import android.view.View;

class SettingOption2Listener
        implements android.view.View.OnClickListener {
    SettingOption2Listener(Setting setting) {
        super();
        this.setting = setting;
    }

    @Override
    public void onClick(View view) {
        Setting.openSettingDetail(setting, 2);
    }

    final Setting setting;
}
