/*
 * Handles numbered packets for the same Main activity that DockListener serves: onPacket drops
 * everything while owner.cameraView is null and otherwise maps each id to camera, IR, manual-mode,
 * Bluetooth, ISP and analytics calls on owner. pollingEnabled and altPollingEnabled are shared
 * with FlagPollingThread and AltFlagPollingThread: 31 or 41 sets one and starts its thread, which
 * keeps switching flash or light off every 50 ms until 50 clears both. Packet 20 may post
 * SecondaryRefreshRunnable. isPacketHandled returns false for every packet, without logging.
 */
package com.torrodor.integration;

import android.view.View;

import app.analytics.AppConfig;
import app.analytics.GaEvents;
import app.bluetooth.DockController;

import com.torrodor.ui.R;

class SecondaryDockListener implements DockController.PacketListener {

    final Main owner;
    boolean pollingEnabled;
    boolean altPollingEnabled;

    SecondaryDockListener(Main owner) {
        this.owner = owner;
    }

    @Override
    public void onPacket(int id, byte[] payload) {
        if (owner.cameraView == null) return;
        switch (id) {
            // Mode 1 starts a countdown with currentMode; any other mode moves the gimbal and
            // records the multi-shot event.
            case 10:
                owner.stopPanorama();
                if (owner.mode == 1) {
                    owner.startCountdown(owner.currentMode);
                } else {
                    Main.startGimbalMove(owner, id);
                    GaEvents.trackTakePicAutoMulti(owner.cameraManager.getDockConnection());
                }
                break;
            case 20:
                // Unlike DockListener's 401, the non-face-mode path here also re-enables all
                // buttons and dismisses the smart popup before stopping the preview.
                owner.stopPanorama();
                if (owner.cameraView.faceMode) {
                    owner.finishRecordingDefault();
                } else {
                    owner.enableAllButtons();
                    Main.dismissSmartPopup(owner);
                    owner.cameraHelper.stopPreview();
                    owner.resetFaceOverlay();
                    // Prepare on: mode 0 applies orientation 1, mode 1 switches to mode 0, other
                    // modes get nothing further. Prepare off: countdown 1, then
                    // SecondaryRefreshRunnable after 2000 ms if automatic face tracking for video
                    // is on.
                    if (AppConfig.getInstance().isRemoteVideoPrepare()) {
                        if (owner.mode == 0) {
                            owner.applyOrientation(1);
                        } else if (owner.mode == 1) {
                            owner.setMode(0);
                        }
                    } else {
                        owner.startCountdown(1);
                        if (AppConfig.getInstance().isVideoFaceTrackingAuto()) {
                            owner.uiHandler.postDelayed(new SecondaryRefreshRunnable(this), 2000L);
                        }
                        GaEvents.trackVideo(owner.cameraManager.getDockConnection(), owner.isVideoMode());
                    }
                }
                break;
            case 30:
                owner.stopPanorama();
                Main.setFlashEnabled(owner, true);
                GaEvents.trackRemoteVideo(owner.cameraManager.getDockConnection(), true);
                break;
            case 40:
                owner.stopPanorama();
                Main.setLightEnabled(owner, true);
                GaEvents.trackRemoteVideo(owner.cameraManager.getDockConnection(), false);
                break;
            case 31:
                owner.stopPanorama();
                // The flag is set before start(), otherwise the thread's loop exits on its first
                // check; a repeated 31 before 50 starts a second thread.
                pollingEnabled = true;
                new FlagPollingThread(this).start();
                GaEvents.trackRemoteZoomLongClick(owner.cameraManager.getDockConnection(), true);
                break;
            case 41:
                owner.stopPanorama();
                altPollingEnabled = true;
                new AltFlagPollingThread(this).start();
                GaEvents.trackRemoteZoomLongClick(owner.cameraManager.getDockConnection(), false);
                break;
            case 50:
                owner.stopPanorama();
                // Running polling threads see the cleared flags after their current 50 ms sleep
                // and stop.
                pollingEnabled = false;
                altPollingEnabled = false;
                break;
            case 60:
                owner.stopPanorama();
                // When IR is already enabled the duration text is cleared and hidden before
                // startIr runs.
                if (owner.cameraHelper.isIrEnabled()) {
                    owner.durationText.setText("");
                    owner.durationText.setVisibility(View.GONE);
                }
                owner.cameraHelper.startIr();
                // isPaused is set just before both checks, so which tip dialogs appear depends
                // only on the two buttons; with both selected the dialog is shown twice.
                owner.isPaused = true;
                if (owner.isPaused && owner.trackingButton.isSelected()) {
                    owner.resetPreviewState();
                    Main.showTipDialog(owner, owner.getString(R.string.IR_Mode),
                            owner.getString(R.string.Auto_tracking_remotes_IR), R.drawable.allproj_connection_02_hover);
                }
                if (owner.isPaused && owner.autoTrackingButton.isSelected()) {
                    owner.hideTrackingViews();
                    Main.showTipDialog(owner, owner.getString(R.string.IR_Mode),
                            owner.getString(R.string.Auto_tracking_remotes_IR), R.drawable.allproj_connection_02_hover);
                }
                GaEvents.trackRemoteIr(owner.cameraManager.getDockConnection(), true);
                break;
            case 61:
                owner.stopPanorama();
                // With the tracking button selected, 61 stops only the panorama: IR stays on and
                // isPaused is left unchanged.
                if (owner.trackingButton.isSelected()) {
                    return;
                }
                owner.cameraHelper.stopIr();
                owner.isPaused = false;
                GaEvents.trackRemoteIr(owner.cameraManager.getDockConnection(), false);
                break;
            // 70 to 77 all switch to manual mode and show the tip with the packet id, differing
            // only in the analytics event; 78 sends none.
            case 70:
                owner.stopPanorama();
                Main.switchToManualMode(owner, id);
                Main.showManualModeTip(owner, id);
                GaEvents.trackRemoteArrowClickUp(owner.cameraManager.getDockConnection());
                break;
            case 71:
                owner.stopPanorama();
                Main.switchToManualMode(owner, id);
                Main.showManualModeTip(owner, id);
                GaEvents.trackRemoteArrowClickDown(owner.cameraManager.getDockConnection());
                break;
            case 72:
                owner.stopPanorama();
                Main.switchToManualMode(owner, id);
                Main.showManualModeTip(owner, id);
                GaEvents.trackRemoteArrowClickLeft(owner.cameraManager.getDockConnection());
                break;
            case 73:
                owner.stopPanorama();
                Main.switchToManualMode(owner, id);
                Main.showManualModeTip(owner, id);
                GaEvents.trackRemoteArrowClickRight(owner.cameraManager.getDockConnection());
                break;
            case 74:
                owner.stopPanorama();
                Main.switchToManualMode(owner, id);
                Main.showManualModeTip(owner, id);
                GaEvents.trackRemoteArrowLongClickUp(owner.cameraManager.getDockConnection());
                break;
            case 75:
                owner.stopPanorama();
                Main.switchToManualMode(owner, id);
                Main.showManualModeTip(owner, id);
                GaEvents.trackRemoteArrowLongClickDown(owner.cameraManager.getDockConnection());
                break;
            case 76:
                owner.stopPanorama();
                Main.switchToManualMode(owner, id);
                Main.showManualModeTip(owner, id);
                GaEvents.trackRemoteArrowLongClickLeft(owner.cameraManager.getDockConnection());
                break;
            case 77:
                owner.stopPanorama();
                Main.switchToManualMode(owner, id);
                Main.showManualModeTip(owner, id);
                GaEvents.trackRemoteArrowLongClickRight(owner.cameraManager.getDockConnection());
                break;
            case 78:
                owner.stopPanorama();
                Main.switchToManualMode(owner, id);
                Main.showManualModeTip(owner, id);
                break;
            case 90:
                // Passes true where DockListener's 220 passes false.
                Main.checkIspUpdate(owner, true);
                break;
            case 100:
                // Unlike DockListener's 301, this neither resets dock state nor cancels dockTask,
                // and it clears the remote listener rather than the dock one before disconnecting.
                owner.startBluetoothScan(true);
                if (owner.bleConnection != null) {
                    owner.bleConnection.setRemotePacketListener(null);
                    owner.bleConnection.disconnectGatts();
                    owner.scanBluetoothDevices(true);
                }
                break;
            case 101:
                owner.cameraManager
                        .startRemoteIsp(new IspUpdateProgressListener(owner));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isPacketHandled(byte[] packet) {
        return false;
    }
}
