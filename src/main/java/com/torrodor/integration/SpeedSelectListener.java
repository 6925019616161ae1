/*
 * Stores the face countdown seconds picked in the setting detail list and reports the value to
 * analytics; false is returned for every value.
 */
package com.torrodor.integration;

import app.analytics.GaEvents;

import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

class SpeedSelectListener implements SettingDetail.ItemFilter {
    final SettingDetail detail;

    SpeedSelectListener(SettingDetail detail) {
        this.detail = detail;
    }

    @Override
    public boolean accept(int value) {
        AppSettings.setCountDownSecFace(detail, value);
        GaEvents.trackFaceCountdown(AppController.getInstance().getTracker(detail), value);
        return false;
    }
}
