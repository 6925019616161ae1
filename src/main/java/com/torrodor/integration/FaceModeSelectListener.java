/*
 * Writes the face mode choice to both face tracking preferences at once: value 1 turns both on,
 * and any other value turns both off.
 */
package com.torrodor.integration;

import com.torrodor.camera.CameraView;

class FaceModeSelectListener implements SettingDetail.ItemFilter {
    final SettingDetail detail;

    FaceModeSelectListener(SettingDetail detail) {
        this.detail = detail;
    }

    @Override
    public boolean accept(int value) {
        CameraView.setSwFaceTrackingPref(detail, value == 1);
        CameraView.setSwStickFaceTrackingPref(detail, value == 1);
        return false;
    }
}
