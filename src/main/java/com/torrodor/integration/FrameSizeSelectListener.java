/*
 * Stores the chosen face tracking frame size as a ratio of the percent value picked in the list.
 */
package com.torrodor.integration;

import com.torrodor.lib.AppSettings;

class FrameSizeSelectListener implements SettingDetail.ItemFilter {
    final SettingDetail detail;

    FrameSizeSelectListener(SettingDetail detail) {
        this.detail = detail;
    }

    @Override
    public boolean accept(int value) {
        // For example, 75 becomes 0.75F.
        AppSettings.setFaceTrackingFrameSizeRatio(detail, value * 0.01F);
        return false;
    }
}
