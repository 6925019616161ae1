/*
 * Stores a chosen picture-quality value, writing the front setting when detail.cameraParams is
 * enabled and the regular one otherwise, then logs the value to analytics; accept always returns
 * false.
 */
package com.torrodor.integration;

import app.analytics.GaEvents;

import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

class SettingDetailCallback
        implements SettingDetail.ItemFilter {
    SettingDetailCallback(SettingDetail settingdetail) {
        super();
        detail = settingdetail;
    }

    @Override
    public boolean accept(int i) {
        if (detail.cameraParams.isEnabled())
            AppSettings.setPictureQualityFront(detail, i);
        else
            AppSettings.setPictureQuality(detail, i);
        GaEvents.trackPicQuality(AppController.getInstance().getDevice(detail), i);
        return false;
    }

    final SettingDetail detail;
}
