/*
 * Manual controls listener in which only reset acts, by calling Main.resetManualMode; minimize and
 * close have empty bodies.
 */
package com.torrodor.integration;

import app.camera.overlay.ManualControls;

class PanelDismissListener implements ManualControls.ManualListener {
    final Main activity;

    PanelDismissListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onReset() {
        Main.resetManualMode(activity);
    }

    @Override
    public void onMinimize() {
    }

    @Override
    public void onClose() {
    }
}
