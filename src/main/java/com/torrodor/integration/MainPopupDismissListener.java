/*
 * When the popup closes, shows the move-fast prepare screen unless deviceMode was set, then clears
 * deviceMode so the next dismissal shows it by default.
 */
package com.torrodor.integration;

import android.widget.PopupWindow;

class MainPopupDismissListener
        implements android.widget.PopupWindow.OnDismissListener {
    MainPopupDismissListener(Main main) {
        super();
        this.main = main;
    }

    @Override
    public void onDismiss() {
        if (!main.deviceMode)
            main.showPrepareMoveFast();
        main.deviceMode = false;
    }

    final Main main;
}
