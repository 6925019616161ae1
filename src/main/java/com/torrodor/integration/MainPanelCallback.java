/*
 * Settings panel visibility hooks for Main: showing the panel refreshes face status, and hiding it
 * calls resetRotate on the activity.
 */
package com.torrodor.integration;

import app.camera.overlay.SettingsPanel;

class MainPanelCallback implements SettingsPanel.OnVisibilityListener {
    final Main activity;

    MainPanelCallback(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onShow() {
        activity.refreshFaceStatus();
    }

    @Override
    public void onHide() {
        activity.resetRotate();
    }
}
