/*
 * Click listener that opens setting detail 9 through Setting.openSettingDetail; the number is
 * passed unchanged.
 */
package com.torrodor.integration;

import android.view.View;

class SettingOption9Listener implements View.OnClickListener {
    final Setting setting;

    SettingOption9Listener(Setting setting) {
        this.setting = setting;
    }

    @Override
    public void onClick(View view) {
        Setting.openSettingDetail(setting, 9);
    }
}
