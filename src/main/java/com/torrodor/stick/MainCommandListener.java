package com.torrodor.stick;

import app.bluetooth.BluetoothController;
import app.analytics.GaEvents;
import app.bluetooth.DockController;
import com.torrodor.camera.CaptureController;

/**
 * Dispatches dock command codes. Unlisted codes, including 801 to 803, are ignored, and nothing
 * runs while cameraView is null.
 */
class MainCommandListener implements DockController.PacketListener {
    /**
     * Set by the held-zoom commands and cleared together by 810. The zoom loop threads poll these
     * flags.
     */
    boolean increaseHeld;
    boolean decreaseHeld;
    final Main main;

    MainCommandListener(Main main) {
        this.main = main;
    }

    @Override // app.bluetooth.DockController.PacketListener
    public void onPacket(int aCommand, byte[] data) {
        if (main.cameraView == null) {
            return;
        }
        switch (aCommand) {
            case 800:
                main.refreshBluetoothIcon();
                // An open stick connection has its callback detached before it is closed, then
                // discovery restarts.
                main.startLeScanIfNeeded(true);
                if (main.stickDevice != null) {
                    main.stickDevice.setListener(null);
                    main.stickDevice.hide();
                    main.startDeviceDiscovery();
                    return;
                }
                return;
            case 801:
            case 802:
            case 803:
            default:
                return;
            case 804:
                // Recording and idle take different paths, but the remote-capture event is logged
                // either way.
                if (main.cameraView.recorderRunning) {
                    Main activity = main;
                    activity.runOnUiThread(new MainRestartTask(activity));
                } else {
                    main.enableButtons();
                    Main main2 = main;
                    main2.runOnUiThread(new MainRefreshTask(main2));
                }
                BluetoothController forCurStick = main.currentStick;
                boolean isVertical = Main.isCameraVertical(main);
                GaEvents.trackRemoteTakePic(forCurStick, isVertical);
                return;
            case 805:
                if (!main.cameraView.recorderRunning) {
                    main.enableButtons();
                    main.faceTracker.reset();
                    main.clearFaceUi();
                    Main.runFaceRotation(main);
                    BluetoothController stickName3 = main.currentStick;
                    boolean staticCamera3 = Main.isCameraVertical(main);
                    GaEvents.trackRemoteVideo(stickName3, staticCamera3);
                    return;
                } else if (System.currentTimeMillis() - main.recordStartTime > 2000L) {
                    main.stopRecordingUi();
                    return;
                } else {
                    return;
                }
            case 806:
                main.enableButtons();
                Main.setCameraMode(main, true);
                BluetoothController stickName4 = main.currentStick;
                GaEvents.trackRemoteZoomClick(stickName4, true);
                return;
            case 807:
                main.enableButtons();
                this.increaseHeld = true;
                // Repeats the step every 50 ms on its own thread until 810 clears increaseHeld.
                // Each 807 starts another loop, and one 810 stops them all.
                new Thread() {
                    @Override // java.lang.Thread, java.lang.Runnable
                    public void run() {
                        while (true) {
                            MainCommandListener mainCommandListener = MainCommandListener.this;
                            if (!mainCommandListener.increaseHeld) {
                                return;
                            }
                            Main.setCameraMode(main, false);
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
                BluetoothController str = main.currentStick;
                GaEvents.trackRemoteZoomLongClick(str, true);
                return;
            case 808:
                main.enableButtons();
                Main.setCameraFeature(main, true);
                BluetoothController forCur5 = main.currentStick;
                GaEvents.trackRemoteZoomClick(forCur5, false);
                return;
            case 809:
                main.enableButtons();
                this.decreaseHeld = true;
                // Works like the 807 loop but in the other direction, and stops when 810 clears
                // decreaseHeld.
                new Thread() {
                    @Override // java.lang.Thread, java.lang.Runnable
                    public void run() {
                        while (true) {
                            MainCommandListener mainCommandListener = MainCommandListener.this;
                            if (!mainCommandListener.decreaseHeld) {
                                return;
                            }
                            Main.setCameraFeature(main, false);
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
                BluetoothController str2 = main.currentStick;
                GaEvents.trackRemoteZoomLongClick(str2, false);
                return;
            case 810:
                this.decreaseHeld = false;
                this.increaseHeld = false;
                return;
            case 811:
                if (main.faceTracker != null) {
                    // Forwarded to the face tracker as command 700, carrying the original code.
                    // Dropped if there is no tracker.
                    main.faceTracker.pushCommand(CaptureController.CAMERA_COMMAND_STOP, aCommand);
                    return;
                }
                return;
            case 812:
                main.logDebug("切換功能短按");
                main.enableButtons();
                // In mode 2 the press acts only while recording, toggling face state. In other
                // modes it enables tracking if it is off, then toggles the panel.
                if (main.captureMode == 2) {
                    if (main.cameraView.recorderRunning) {
                        if (main.isRecordingActive()) {
                            main.resetFaceState();
                        } else {
                            Main.startRecordingFace(main);
                        }
                    }
                } else {
                    if (!main.faceTrackingButton.isSelected()) {
                        Main.enableFaceTracking(main);
                    }
                    Main.toggleFaceTrackingPanel(main);
                }
                BluetoothController forCur9 = main.currentStick;
                boolean isFaceTracking = main.isRecordingActive();
                GaEvents.trackRemoteFaceTracking(forCur9, isFaceTracking);
                return;
            case 813:
                main.logDebug("切換功能長按");
                main.enableButtons();
                // Ignored while recording.
                if (!main.cameraView.recorderRunning) {
                    Main.resetCameraView(main);
                    BluetoothController forCur10 = main.currentStick;
                    boolean isVertical2 = Main.isCameraVertical(main);
                    GaEvents.trackRemoteSwitchCamera(forCur10, isVertical2);
                    return;
                }
                return;
        }
    }

    @Override // app.bluetooth.DockController.PacketListener
    public boolean isPacketHandled(byte[] data) {
        return false;
    }
}
