/*
 * Click listener that opens setting detail 7 through Setting.openSettingDetail; the number is
 * passed unchanged.
 */
package com.torrodor.integration;

import android.view.View;

class SettingOption7Listener implements View.OnClickListener {
    final Setting setting;

    SettingOption7Listener(Setting setting) {
        this.setting = setting;
    }

    @Override
    public void onClick(View view) {
        Setting.openSettingDetail(setting, 7);
    }
}
