/*
 * Stores the picked video quality and reports it to analytics.
 */
package com.torrodor.integration;

import app.analytics.GaEvents;

import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

class VideoQualitySelectListener implements SettingDetail.ItemFilter {
    final SettingDetail detail;

    VideoQualitySelectListener(SettingDetail detail) {
        this.detail = detail;
    }

    @Override
    public boolean accept(int value) {
        // When the detail's camera params are enabled the value goes to the front quality setting,
        // otherwise to the general one; analytics gets it either way.
        if (detail.cameraParams.isEnabled()) {
            AppSettings.setVideoQualityFront(detail, value);
        } else {
            AppSettings.setVideoQuality(detail, value);
        }

        GaEvents.trackVideoQuality(AppController.getInstance().getTracker(detail), value);
        return false;
    }
}
