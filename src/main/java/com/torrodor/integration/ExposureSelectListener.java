/*
 * Stores the exposure value picked in the setting detail list and reports the same value to
 * analytics through the app's tracker.
 */
package com.torrodor.integration;

import app.analytics.GaEvents;

import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

class ExposureSelectListener implements SettingDetail.ItemFilter {
    final SettingDetail detail;

    ExposureSelectListener(SettingDetail detail) {
        this.detail = detail;
    }

    @Override
    public boolean accept(int value) {
        AppSettings.setExposureValue(detail, value);
        GaEvents.trackExposure(AppController.getInstance().getTracker(detail), value);
        // Returns false for every value.
        return false;
    }
}
