/*
 * Stores the tracking speed picked in the setting detail list, with no analytics event, and
 * returns false for every value.
 */
package com.torrodor.integration;

import com.torrodor.lib.AppSettings;

class TrackingSpeedSelectListener implements SettingDetail.ItemFilter {
    final SettingDetail detail;

    TrackingSpeedSelectListener(SettingDetail detail) {
        this.detail = detail;
    }

    @Override
    public boolean accept(int value) {
        AppSettings.setTrackingSpeed(detail, value);
        return false;
    }
}
