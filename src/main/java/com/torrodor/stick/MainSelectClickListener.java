/*
 * Toggles single-face video tracking on the Main screen and logs the clicked view's selected
 * state, read after the toggle call.
 */
package com.torrodor.stick;

import app.bluetooth.BluetoothController;
import android.view.View;

import app.analytics.GaEvents;

class MainSelectClickListener implements View.OnClickListener {
    final Main main;

    MainSelectClickListener(Main main) {
        this.main = main;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        Main.toggleFaceSingle(main);
        BluetoothController curStick = main.currentStick;
        boolean isFaceSingle = v.isSelected();
        GaEvents.trackSwitchVideoFaceTracking(curStick, isFaceSingle);
    }
}
