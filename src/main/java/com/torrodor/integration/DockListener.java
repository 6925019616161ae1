/*
 * Turns numbered dock packets into actions on the owning Main activity: onPacket maps each id to
 * UI, camera, panorama, ISP-update, preset and analytics calls on owner, and drops every packet
 * while owner.cameraView is null. Packets 104 and 105 share restore flags on owner, and 261 and
 * 262 share two awaiting flags. pollingEnabled and altPollingEnabled are the loop tests of
 * PollingThread and AltPollingThread: 404 or 406 sets one and starts its thread, which switches
 * flash or light off every 50 ms until 407 clears both. Packet 400 can arm a one-second Timer
 * running ResetFlagTask, and 401 may post RefreshRunnable.
 */
package com.torrodor.integration;

import android.app.AlertDialog;

import app.analytics.AppConfig;
import app.analytics.GaEvents;
import app.bluetooth.DockController;
import app.device.DeviceReport;
import app.gimbal.DegreeDecoder;

import com.torrodor.camare.GestureController;
import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log2.Log;

import java.util.Timer;

class DockListener implements DockController.PacketListener {

	boolean pollingEnabled;
	boolean altPollingEnabled;
	final Main owner;

	DockListener(Main main) {
		owner = main;
	}

	@Override
	public void onPacket(int id, byte[] payload) {
		// Without a camera view every id is dropped, 301 and the ISP ids included.
		if (owner.cameraView == null) {
			return;
		}
		switch (id) {
		// Both restore flags are taken from isTracking() and mode before any teardown call below
		// runs. Example: tracking in mode 2 gives isTrackingPaused true and isAutoFocus false, so
		// 105 can restore the preview state; tracking in mode 0 gives false and true, so 105
		// replays handleMenuAction(currentEv).
		case 104:
			// remember what has to be restored once the dock is back
			owner.isTrackingPaused = owner.isTracking()
					&& (owner.mode == 4 || owner.mode == 2 || owner.mode == 1 || owner.mode == 3);
			// isAutoFocus is only true when isTrackingPaused is false, so at most one of the two restore
			// paths in case 105 runs.
			owner.isAutoFocus = owner.isTracking() && !owner.isTrackingPaused;
			if (owner.isTrackingPaused) {
				owner.resetPreviewState();
			}
			owner.hintToast.cancel();
			owner.stopPanorama();
			Main.showScreenLock(owner);
			owner.alertBarContainer.removeAllViews();
			owner.hideViews();
			owner.resetFaceTracking();
			GestureController.getInstance().stop();
			Main.resetControls(owner);
			owner.setMode(owner.mode);
			break;
		case 105:
			// Each restore flag is cleared after its restore runs, so a repeated 105 does not
			// restore twice.
			owner.hintToast.show();
			Main.removeOverlay(owner, owner.overlayView);
			// Restores only if the mode is still one of those recorded on 104. Otherwise isTrackingPaused
			// stays set until the next 104.
			if (owner.isTrackingPaused
					&& (owner.mode == 4 || owner.mode == 2 || owner.mode == 1 || owner.mode == 3)) {
				owner.restorePreviewState();
				owner.isTrackingPaused = false;
			}
			if (owner.isAutoFocus) {
				owner.handleMenuAction(owner.currentEv);
				owner.isAutoFocus = false;
			}
			break;
		case 200:
			// Starts only if the panorama button is not selected, while 310 to 312 start a
			// panorama unconditionally.
			if (!owner.panoramaButton.isSelected()) {
				owner.startPanorama();
			}
			break;
		case 210:
			if (owner.panoramaController.isCapturing()) {
				owner.panoramaController.onFrameReady();
			}
			break;
		case 220:
			Main.checkIspUpdate(owner, false);
			break;
		case 230: {
			IspUpdateClickListener listener = new IspUpdateClickListener(owner, false);
			AlertDialog.Builder builder = new AlertDialog.Builder(owner);
			builder.setTitle(owner.getString(com.torrodor.ui.R.string.ispAlertTitle));
			builder.setMessage(owner.getString(com.torrodor.ui.R.string.ispRestartMsg));
			builder.setPositiveButton(owner.getString(com.torrodor.ui.R.string.ispUpdate), listener);
			builder.setCancelable(false);
			// The dialog is built either way but shown only while the activity is not finishing.
			if (!owner.isFinishing()) {
				builder.show();
			}
			break;
		}
		case 240:
			owner.cameraManager.startDockIsp(new IspUpdateProgressListener(owner));
			break;
		case 410: {
			// payload needs at least five bytes, else these reads throw
			// ArrayIndexOutOfBoundsException; byte 3 selects the preset, and byte 4 equal to 0
			// saves it while any other value applies it.
			byte preset = payload[3];
			if (payload[4] == 0) {
				Main.savePreset(owner, preset);
			} else {
				Main.applyPreset(owner, preset);
			}
			break;
		}
		case 300:
			owner.debugLog("DOCK_START_INIT_DONE");
			break;
		case 301:
			owner.resetDockState();
			owner.startBluetoothScan(true);
			if (owner.dockTask != null) {
				owner.dockTask.cancel();
				Main.setDockTask(owner, null);
			}
			if (owner.bleConnection != null) {
				owner.bleConnection.setDockPacketListener(null);
				owner.bleConnection.disconnectGatts();
				owner.scanBluetoothDevices(true);
			}
			break;
		case 260:
			// For commandSentAt 1000 and a current time of 1085 this appends "BLE Command
			// Transmission:85ms" and a newline.
			DeviceReport.appendReport("BLE Command Transmission:"
					+ (System.currentTimeMillis() - owner.commandSentAt) + "ms\n");
			break;
		// Arrival order does not matter: if 262 comes first it clears awaitingSecondReply but
		// posts nothing, then 261 clears awaitingFirstReply, sees the other flag cleared and posts
		// repliesReadyTask once. 262 mirrors this with parseTiltDegree.
		case 261:
			// the first of two awaited replies; post the task once both arrived
			if (owner.awaitingFirstReply) {
				owner.awaitingFirstReply = false;
				owner.firstReply = DegreeDecoder.parsePanDegree(payload);
				if (!owner.awaitingSecondReply && owner.repliesReadyTask != null) {
					owner.replyHandler.post(owner.repliesReadyTask);
				}
			} else if (owner.photoSequence != null) {
				owner.photoSequence.onPanData(payload);
			}
			break;
		case 262:
			if (owner.awaitingSecondReply) {
				owner.awaitingSecondReply = false;
				owner.secondReply = DegreeDecoder.parseTiltDegree(payload);
				if (!owner.awaitingFirstReply && owner.repliesReadyTask != null) {
					owner.replyHandler.post(owner.repliesReadyTask);
				}
			} else if (owner.photoSequence != null) {
				owner.photoSequence.onTiltData(payload);
			}
			break;
		case 263:
			if (owner.photoSequence != null) {
				owner.photoSequence.onPanAck();
			}
			break;
		case 264:
			if (owner.photoSequence != null) {
				owner.photoSequence.onTiltAck();
			}
			break;
		case 265:
			Main.setDebugStartTitle(owner);
			break;
		case 266:
			Main.setOutOfRangeTitle(owner);
			break;
		case 267:
			Main.refreshPanel(owner);
			break;
		case 271:
			owner.stopPanorama();
			owner.debugLog("RF-\u9ede\u64ca\u4eba\u81c9\u8ffd\u8e64");
			// In face mode the mode button toggles only while photoSequence is null; otherwise the
			// packet does nothing more, analytics included.
			if (owner.cameraView.faceMode) {
				owner.debugLog("\u9304\u5f71\u4eba\u81c9\u8ffd\u9ede\ufffd?");
				if (owner.photoSequence == null) {
					owner.handleModeButton();
					GaEvents.trackRemoteFaceTracking(owner.cameraManager
							.getDockConnection(), owner.isTracking());
				}
			} else {
				owner.debugLog("\ufffd?\u822c\u4eba\u81c9\u8ffd\u9ede\u64ca");
				owner.enableAllButtons();
				Main.dismissSmartPopup(owner);
				owner.alertBarContainer.removeAllViews();
				owner.hideViews();
				owner.resetFaceTracking();
				Main.toggleFaceTracking(owner);
				if (owner.findViewById(R.id.iv_single) != null) {
					Main.resetCameraMode(owner);
				}

				GaEvents.trackRemoteFaceTracking(owner.cameraManager
						.getDockConnection(), owner.isTracking());
			}

			break;
		case 272:
			owner.stopPanorama();
			owner.debugLog("RF-\u9ede\u64ca\u5207\u63db\u93e1\u982d");
			// Face mode returns after the panorama is already stopped and the log written, so no
			// camera switch happens; 273 to 275 use the same early return.
			if (owner.cameraView.faceMode) {
				return;
			}
			owner.releaseCameras();
			owner.scheduleZoomSync(true);
			GaEvents.trackRemoteSwitchCamera(owner.cameraManager
					.getDockConnection(), owner.isVideoMode());

			break;
		// 273, 274 and 275 differ only in the resetOverlay value (10, 20, 40) and the analytics
		// event; 275 writes no debug log.
		case 273:
			owner.stopPanorama();
			owner.debugLog("RF-\u9ede\u64ca\u74b0\u62cd180");
			if (owner.cameraView.faceMode) {
				return;
			}
			owner.enableAllButtons();
			Main.dismissSmartPopup(owner);
			Main.resetOverlay(owner, 10);
			GaEvents.trackRemotePanorama180(owner.cameraManager
					.getDockConnection());
			break;
		case 274:
			owner.stopPanorama();
			owner.debugLog("RF-\u9ede\u64ca\u74b0\u62cd360");
			if (owner.cameraView.faceMode) {
				return;
			}
			owner.enableAllButtons();
			Main.dismissSmartPopup(owner);
			Main.resetOverlay(owner, 20);
			GaEvents.trackRemotePanorama360(owner.cameraManager
					.getDockConnection());
			break;
		case 275:
			owner.stopPanorama();
			if (owner.cameraView.faceMode) {
				return;
			}
			owner.enableAllButtons();
			Main.dismissSmartPopup(owner);
			Main.resetOverlay(owner, 40);
			GaEvents.trackRemotePanorama180Center(owner.cameraManager
					.getDockConnection());
			break;
		case 310:
		case 311:
		case 312:
			owner.startPanorama();
			break;
		case 400:
			// sendDockCommandM and stopPanorama run first for every branch. Branches are tested in
			// order: mode 1 always starts a countdown with currentMode, capture modes 1 and 2
			// matter only in face mode, and every remaining case moves the gimbal at once.
			owner.cameraManager.sendDockCommandM();
			owner.stopPanorama();
			if (owner.mode == 1) {
				owner.startCountdown(owner.currentMode);
			} else if (owner.cameraView.faceMode
					&& AppConfig.getInstance().getRemoteCaptureMode() == 1) {
				if (AppConfig.getInstance().getStopVideoMode() == 1) {
					Main.dispatchCommand(owner, 408);
				} else {
					owner.finishRecordingDefault();
				}
			} else if (owner.cameraView.faceMode
					&& AppConfig.getInstance().getRemoteCaptureMode() == 2) {
				// a second press within a second takes the picture, otherwise recording stops
				if (owner.autoPlay) {
					// The Timer is cancelled and set to null, and the next first press creates a
					// fresh one; a cancelled java.util.Timer throws on further schedule calls.
					owner.timer.cancel();
					owner.timer = null;
					Main.startGimbalMove(owner, id);
					GaEvents.trackTakePicAutoMulti(owner.cameraManager
							.getDockConnection());
					owner.autoPlay = false;
				} else {
					owner.autoPlay = true;
					owner.timer = new Timer();
					ResetFlagTask task = new ResetFlagTask(this);
					owner.timer.schedule(task, 1000L);
				}
			} else {
				Main.startGimbalMove(owner, id);
				GaEvents.trackTakePicAutoMulti(owner.cameraManager
						.getDockConnection());
			}
			break;
		case 401:
			owner.stopPanorama();
			if (owner.cameraView.faceMode) {
				owner.finishRecordingDefault();
				return;
			}
			owner.cameraHelper.stopPreview();
			owner.resetFaceOverlay();
			// Prepare on: mode 0 applies orientation 1, mode 1 switches to mode 0, other modes get
			// nothing further. Prepare off: countdown 1, and RefreshRunnable 2000 ms later if
			// automatic face tracking for video is on.
			if (AppConfig.getInstance().isRemoteVideoPrepare()) {
				if (owner.mode == 0) {
					owner.applyOrientation(1);
				} else if (owner.mode == 1) {
					owner.setMode(0);
				}
			} else {
				owner.startCountdown(1);
				if (AppConfig.getInstance().isVideoFaceTrackingAuto()) {
					owner.uiHandler.postDelayed(new RefreshRunnable(this),
							2000L);
				}
				GaEvents.trackVideo(owner.cameraManager.getDockConnection(),
						owner.isVideoMode());
			}
			break;
		case 402:
			if (owner.cameraView.faceMode) {
				if (!owner.cameraView.isRecordSessionActive()) {
					Main.pauseRecording(owner);
				} else {
					Main.resumeRecording(owner);
				}
			}
			break;
		case 403:
			owner.stopPanorama();
			Main.setFlashEnabled(owner, true);
			GaEvents.trackRemoteVideo(owner.cameraManager.getDockConnection(), true);
			break;
		case 404:
			owner.stopPanorama();
			// The flag must be set before start(), or the thread's first loop check fails and it
			// exits; a second 404 before 407 starts another thread with the same loop.
			pollingEnabled = true;
			(new PollingThread(this)).start();
			GaEvents.trackRemoteZoomLongClick(owner.cameraManager.getDockConnection(), true);
			break;
		case 405:
			owner.stopPanorama();
			Main.setLightEnabled(owner, true);
			GaEvents.trackRemoteVideo(owner.cameraManager.getDockConnection(), false);
			break;
		case 406:
			owner.stopPanorama();
			altPollingEnabled = true;
			(new AltPollingThread(this)).start();
			GaEvents.trackRemoteZoomLongClick(owner.cameraManager.getDockConnection(), false);
			break;
		case 407:
			owner.stopPanorama();
			// Running polling threads see the cleared flags after their current 50 ms sleep and
			// stop.
			pollingEnabled = false;
			altPollingEnabled = false;
			break;
		case 408:
			owner.stopPanorama();
			Main.switchToManualMode(owner, id);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean isPacketHandled(byte[] packet) {
		// only logs the raw packet in debug mode; the packet is never consumed here
		if (WFApp.getInstance().isDebugMode()) {
			StringBuilder sb = new StringBuilder(packet.length);
			for (byte b : packet) {
				// %02X prints each byte's unsigned value as two uppercase hex digits, so bytes
				// 0x0A and 0xFF produce "0A FF ".
				sb.append(String.format("%02X ", b));
			}
			Log.logInfo(DockListener.class, "dockReadCmd:" + sb);
		}
		return false;
	}
}
