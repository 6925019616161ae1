/*
 * Handles taps on the live broadcast screen by view id: starting and stopping the stream,
 * publishing or deleting a finished live, and the live toolbar's device, tracking, camera,
 * privacy, group and mirror buttons.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.hohemstudiox.R;
import com.torrodor.live.LiveSession;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.cache.LiveDb;

class MainClickListener implements View.OnClickListener {
    final Main main;

    MainClickListener(Main main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivVideoStart) {
            Main.startLiveVideo(main);
            return;
        }

        if (id == R.id.ivVideoStop) {
            // The connect listener is replaced with empty callbacks before the state reset, so
            // connect results that arrive afterwards are ignored.
            main.liveAction.setConnectListener(new LiveSession.ConnectListener() {
                @Override
                public void onConnected() {
                }

                @Override
                public void onConnectFailed(int errorCode) {
                }
            });
            main.resetLiveState();
            return;
        }

        if (id == R.id.btnPublish) {
            // The progress shown here stays until one of the publish callbacks dismisses it.
            WFApp.getInstance().showProgressWithFlag(main, "", "", false, true);
            main.liveAction.publish(new LiveDb.AddLiveCallback() {
                @Override
                public void onSuccess() {
                    WFApp.getInstance().dismissProgress();
                    // On success the mode is set to 0 and the end dialog is shown with 1; the
                    // delete path below passes 0.
                    main.setMode(0);

                    Main.showLiveEndDialog(main, 1);
                }

                @Override
                public void onFailure() {
                    WFApp.getInstance().dismissProgress();
                    Main.showTipDialog(main, null, main.getString(com.torrodor.ui.R.string.wf_live_publish_failed), -1);
                }
            });
            return;
        }

        if (id == R.id.btnDelete) {
            // This branch only shows progress and installs a start listener, so the progress stays
            // up until the session reports onStarted or onStartFailed.
            WFApp.getInstance().showProgressWithFlag(main, "", "", false, true);
            main.liveAction.setStartListener(new LiveSession.StartListener() {
                @Override
                public void onStarted() {
                    WFApp.getInstance().dismissProgress();
                    main.setMode(0);

                    Main.showLiveEndDialog(main, 0);
                }

                @Override
                public void onStartFailed(int errorCode) {
                    WFApp.getInstance().dismissProgress();
                    Main.showTipDialog(main, null, main.getString(com.torrodor.ui.R.string.wf_live_delete_failed), -1);
                }
            });
            return;
        }

        if (id == R.id.ivLiveConnectBle) {
            Main.connectDevice(main);
            return;
        }

        if (id == R.id.ivLiveFaceTrack) {
            main.handleModeButton();
            return;
        }

        if (id == R.id.ivLiveSwitchCamera) {
            main.releaseCameras();
            main.scheduleZoomSync(true);
            return;
        }

        if (id == R.id.btnPrivacy) {
            // The group dialog and privacy layout open only while the session is live; otherwise
            // the tap does nothing.
            if (main.liveAction.isLive()) {
                Main.showLiveGroupDialog(main);
                main.broadcastPrivacyLayout.setVisibility(View.VISIBLE);
            }
            return;
        }

        // These ids reach Main.onLiveGroupPicked the same way LiveGroupClickListener forwards
        // them.
        if (id == R.id.publicGroup || id == R.id.privateGroup || id == R.id.friendGroup) {
            Main.onLiveGroupPicked(main, id);
            return;
        }

        if (id == R.id.ivLiveMirror) {
            main.toggleLiveOption();
        }
    }
}
