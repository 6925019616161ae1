/*
 * Interprets command codes from the stick's packet stream and drives the Main camera screen. Codes
 * 800 and 804 to 813 trigger reconnection, photo, video, zoom, face tracking or camera switching,
 * and most paths log an analytics event for the current stick. Hold codes 807 and 809 start
 * background threads that repeat a step every 50 ms until code 810 clears the held flags, so each
 * hold ends only after 810 arrives. Packets are dropped until the camera view exists.
 */
package com.torrodor.stick;

import app.bluetooth.BluetoothController;
import app.analytics.GaEvents;
import app.bluetooth.DockController;
import com.torrodor.camera.CaptureController;

class MainCommandListener implements DockController.PacketListener {
    /**
     * True from an 807 until the next 810; while true, the thread started by 807 keeps calling
     * setCameraMode(main, false).
     */
    boolean increaseHeld;
    /**
     * True from an 809 until the next 810; while true, the thread started by 809 keeps calling
     * setCameraFeature(main, false).
     */
    boolean decreaseHeld;
    final Main main;

    MainCommandListener(Main main) {
        this.main = main;
    }

    @Override // app.bluetooth.DockController.PacketListener
    public void onPacket(int aCommand, byte[] data) {
        // Packets can arrive before the camera view is set up, and most branches below dereference
        // it, so nothing is processed until then.
        if (main.cameraView == null) {
            return;
        }
        switch (aCommand) {
            // 800: refreshes the Bluetooth icon and restarts LE scanning; if a stick device object
            // is present, it also detaches that object's listener, hides it and restarts
            // discovery.
            case 800:
                main.refreshBluetoothIcon();
                main.startLeScanIfNeeded(true);
                if (main.stickDevice != null) {
                    main.stickDevice.setListener(null);
                    main.stickDevice.hide();
                    main.startDeviceDiscovery();
                    return;
                }
                return;
            // 801 to 803 and unknown codes are ignored.
            case 801:
            case 802:
            case 803:
            default:
                return;
            case 804:
                // 804 while recording runs MainRestartTask, a fade-out plus a one-shot frame
                // request, in place of the photo path MainRefreshTask.
                if (main.cameraView.recorderRunning) {
                    main.runOnUiThread(new MainRestartTask(main));
                } else {
                    main.enableButtons();
                    main.runOnUiThread(new MainRefreshTask(main));
                }
                BluetoothController takePicStick = main.currentStick;
                boolean isVertical = Main.isCameraVertical(main);
                GaEvents.trackRemoteTakePic(takePicStick, isVertical);
                return;
            case 805:
                if (!main.cameraView.recorderRunning) {
                    main.enableButtons();
                    main.faceTracker.reset();
                    main.clearFaceUi();
                    Main.runFaceRotation(main);
                    BluetoothController videoStick = main.currentStick;
                    boolean videoVertical = Main.isCameraVertical(main);
                    GaEvents.trackRemoteVideo(videoStick, videoVertical);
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
                BluetoothController zoomInStick = main.currentStick;
                GaEvents.trackRemoteZoomClick(zoomInStick, true);
                return;
            case 807:
                main.enableButtons();
                this.increaseHeld = true;
                // Each 807 starts a new thread, so two 807s with no 810 between them leave two
                // loops stepping in parallel until 810 clears the flag.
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
                                // A 50 ms pause gives about 20 steps per second while the button
                                // is held.
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
                BluetoothController zoomInHoldStick = main.currentStick;
                GaEvents.trackRemoteZoomLongClick(zoomInHoldStick, true);
                return;
            case 808:
                main.enableButtons();
                Main.setCameraFeature(main, true);
                BluetoothController zoomOutStick = main.currentStick;
                GaEvents.trackRemoteZoomClick(zoomOutStick, false);
                return;
            case 809:
                main.enableButtons();
                this.decreaseHeld = true;
                // Same hold loop as 807, but it checks decreaseHeld and calls
                // setCameraFeature(main, false) on each step.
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
                BluetoothController zoomOutHoldStick = main.currentStick;
                GaEvents.trackRemoteZoomLongClick(zoomOutHoldStick, false);
                return;
            case 810:
                // Clearing both flags ends whichever hold loop is running; each loop exits at its
                // next check, up to about 50 ms later.
                this.decreaseHeld = false;
                this.increaseHeld = false;
                return;
            case 811:
                // 811 forwards a stop command to the face tracker along with the raw code; it is
                // skipped when no tracker exists.
                if (main.faceTracker != null) {
                    main.faceTracker.pushCommand(CaptureController.CAMERA_COMMAND_STOP, aCommand);
                    return;
                }
                return;
            case 812:
                main.logDebug("切換功能短按");
                main.enableButtons();
                // 812 in mode 2 acts only during recording, where it alternates between resetting
                // face state and starting face recording. In any other mode it turns face tracking
                // on if it is off, then toggles the panel.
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
                BluetoothController faceTrackingStick = main.currentStick;
                // Read after the branch, so the logged value reflects the state that branch
                // produced.
                boolean isFaceTracking = main.isRecordingActive();
                GaEvents.trackRemoteFaceTracking(faceTrackingStick, isFaceTracking);
                return;
            case 813:
                main.logDebug("切換功能長按");
                main.enableButtons();
                // 813 switches the camera only when not recording; during recording nothing is
                // done or logged.
                if (!main.cameraView.recorderRunning) {
                    Main.resetCameraView(main);
                    BluetoothController switchStick = main.currentStick;
                    boolean switchVertical = Main.isCameraVertical(main);
                    GaEvents.trackRemoteSwitchCamera(switchStick, switchVertical);
                    return;
                }
                return;
        }
    }

    @Override // app.bluetooth.DockController.PacketListener
    public boolean isPacketHandled(byte[] data) {
        // The packet data is never inspected; every packet is reported as not handled.
        return false;
    }
}
