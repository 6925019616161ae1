/*
 * Polls once a second while a dock named FieBot-Dock is selected but reports no version above
 * zero, then one second later on the activity's handler configures the panorama steps, locks the
 * camera and advances the capture.
 */
package com.torrodor.gui;

import android.hardware.Camera;

class PanoramaCameraLockRunnable implements Runnable {
    final PanoramaActivity activity;

    PanoramaCameraLockRunnable(PanoramaActivity panoramaActivity) {
        activity = panoramaActivity;
    }

    @Override
    public void run() {
        // The loop ends when the connection is gone, another dock is selected or dockVersion turns
        // positive; it has no timeout.
        while (activity.device.getDockConnection() != null && "FieBot-Dock".equals(activity.device.getDockConnection().getSelectedName()) && activity.device.dockVersion <= 0) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        activity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A finishing activity skips the setup, so nothing touches a camera being
                // released.
                if (!activity.isFinishing()) {
                    PanoramaActivity.configureSteps(activity);
                    Camera _camera = activity.camera;
                    if (_camera != null) {
                        Camera.Parameters params = _camera.getParameters();
                        // Each lock is set only when the camera reports support for it, and the
                        // parameters are written back in one call.
                        if (params.isAutoExposureLockSupported())
                            params.setAutoExposureLock(true);
                        if (params.isAutoWhiteBalanceLockSupported())
                            params.setAutoWhiteBalanceLock(true);
                        activity.camera.setParameters(params);
                    }
                    activity.advanceCapture();
                }
            }
        }, 1000L);
    }
}
