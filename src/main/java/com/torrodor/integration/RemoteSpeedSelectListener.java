/*
 * Stores the remote countdown seconds picked in the setting detail list, reports the value to
 * analytics and returns false for every value.
 */
package com.torrodor.integration;

import app.analytics.GaEvents;

import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

class RemoteSpeedSelectListener implements SettingDetail.ItemFilter {
    final SettingDetail detail;

    RemoteSpeedSelectListener(SettingDetail detail) {
        this.detail = detail;
    }

    @Override
    public boolean accept(int value) {
        AppSettings.setCountDownSecRemote(detail, value);
        GaEvents.trackRemoteCountdown(AppController.getInstance().getTracker(detail), value);
        return false;
    }
}
