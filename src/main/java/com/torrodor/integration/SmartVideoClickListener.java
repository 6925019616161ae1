/*
 * Dispatches taps on the smart-video buttons. Each button sets main.elapsedSeconds to a code from
 * 1 to 4 and then starts its mode. After any tap, including one on a view not listed, the PicBot
 * gallery UI also has its icons, helper, face tracking and mode buttons reset.
 */
package com.torrodor.integration;

import android.view.View;

import app.analytics.AppConfig;
import app.analytics.GaEvents;

import com.torrodor.hohemstudiox.R;

class SmartVideoClickListener
        implements android.view.View.OnClickListener {
    SmartVideoClickListener(Main main) {
        super();
        this.main = main;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_smart_video_normal:
                main.elapsedSeconds = 1;
                GaEvents.trackVideo(main.cameraManager.getDockConnection(),
                        main.cameraView.getCameraFacing() == 1);
                main.applyOrientation(1);
                break;
            case R.id.iv_smart_video_fast:
                main.elapsedSeconds = 2;
                // When the config asks for a speed choice, the menu takes over and nothing is
                // tracked or applied here; otherwise the value 3 is tracked and orientation 3 is
                // applied.
                if (AppConfig.getInstance().isPopChooseVideoSpeed())
                    main.showSpeedMenu();
                else {
                    GaEvents.trackVideoFast(main.cameraManager.getDockConnection(), 3);
                    main.applyOrientation(3);
                }
                break;
            case R.id.iv_smart_video_move:
                main.elapsedSeconds = 3;
                // Without a gimbal this falls back to clicking fastModeView, and it does nothing
                // if that view is null.
                if (main.isGimbalAvailable())
                    Main.trackVideoMove(main);
                else if (main.fastModeView != null)
                    main.fastModeView.performClick();
                break;
            case R.id.iv_smart_video_live_custom:
                main.elapsedSeconds = 4;
                main.startCustomLive();
                break;
        }

        // This reset runs after every branch, but only when galleryUi is exactly "PicBot".
        if (Main.galleryUi.equals("PicBot")) {
            main.updatePicbotIcons(665);
            main.cameraHelper.reset();
            main.resetFaceTracking();
            Main.resetModeButtons(main);
        }
    }

    final Main main;
}
