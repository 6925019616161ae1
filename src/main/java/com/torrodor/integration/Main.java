/*
 * Builds and wires the camera screen. onCreate finds the views, creates the single DockController,
 * the camera control, the IR and clock helpers, and the panorama and manual controls. It hangs a
 * listener object from this package on each camera, face-view and packet event, then starts
 * Bluetooth. Those listeners call back into the static helpers here, and all of them share Main's
 * package fields: the capture mode, the recording and live flags, the pose replies firstReply and
 * secondReply, and the way-point queue. A live setup screen returns its LiveSession through
 * onActivityResult. onDestroy stops the recording, polling, sequence, scanner, timer, panorama and
 * live, then detaches and closes the Bluetooth links.
 */
package com.torrodor.integration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.bluetooth.DockController;
import app.camera.overlay.ScreenPanel;
import app.camera.overlay.SettingsPanel;
import app.gimbal.GimbalSequencer;
import app.gimbal.PanTiltPose;

import com.galnovio.wonderfie.image.FileStorage;
import com.torrodor.camera.CameraControl;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.gui.CommonDialog;
import com.torrodor.gui.CreateCustomLiveActivity;
import com.torrodor.gui.CreateLiveBaseActivity;
import com.torrodor.gui.FloatingImageAnimator;
import com.torrodor.hohemstudiox.R;
import com.torrodor.live.LiveCameraParams;
import com.torrodor.live.LiveItem;
import com.torrodor.live.LiveSession;
import com.torrodor.panorama.PanoramaController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The selfie-stick camera screen that Connect opens: builds the camera view, the dock and remote
 * packet listeners, the tracking overlays, the panorama controller and the settings panel, and
 * joins them. The package's listeners do the work; this class holds the state they share.
 */
public class Main extends Activity {

    /** One move-fast way-point: the JPEG that PreviewFrameCallback writes and the gimbal pose. */
    static class CaptureItem {
        String name;
        /**
         * pan and tilt are the raw pose replies that addPresetItem copies from firstReply and
         * secondReply. index is the 1-based position in captureQueue.
         */
        int pan;
        int tilt;
        int index;

        @Override
        public String toString() {
            // This is the list row. For example, index 2, pan 35 and tilt -10 read as "2. pan 35°,
            // tilt -10°".
            return String.format("%d. pan %d\u00b0, tilt %d\u00b0", index, pan, tilt);
        }
    }

    /** The IR tracking mode (code 600) of the camera control, and the sight countdown's stop. */
    static class IrControl {
        final Main main;
        /**
         * True only while IR was started through this helper. reset clears it without sending
         * anything to the camera control.
         */
        boolean ir;

        IrControl(Main main) {
            this.main = main;
        }

        /**
         * Only the countdown flag is cleared. The preview itself is not touched.
         */
        void stopPreview() {
            main.isCountingDown = false;
        }

        boolean isIrEnabled() {
            return ir;
        }

        void startIr() {
            ir = true;
            // Code 600 with state 1 goes through CameraControl.setMode, so the mode listener hears
            // it. Because 600 lies outside 501–504 and is not 700, CameraControl posts it as a
            // result, not as a flag change.
            main.cameraControl.setMode(600, 1);
        }

        void stopIr() {
            ir = false;
            // 700 is the stop code, and CameraControl posts a mode switch for it that changes its
            // mode flags.
            main.cameraControl.setMode(700, 0);
        }

        void reset() {
            ir = false;
        }
    }

    /** The recording clock shown in durationText. */
    static class RecordClock implements Runnable {
        final Main main;

        RecordClock(Main main) {
            this.main = main;
        }

        /**
         * Visibility follows isRecording alone, so the clock stays visible while a recording is
         * paused.
         */
        void refresh() {
            main.durationText.setVisibility(main.isRecording ? View.VISIBLE : View.GONE);
        }

        /**
         * Zeroes the counters, shows 00:00 and posts the first tick one second out. run then posts
         * itself again every second.
         */
        void startRecording() {
            main.startTime = System.currentTimeMillis();
            main.elapsedMillis = 0;
            main.isPaused = false;
            main.isRecording = true;
            main.durationText.setText("00:00");
            refresh();
            main.uiHandler.postDelayed(this, 1000L);
        }

        void reset() {
            main.isRecording = false;
            // Drops the pending tick. Even without this, the next run would see isRecording false
            // and stop posting.
            main.uiHandler.removeCallbacks(this);
            refresh();
        }

        @Override
        public void run() {
            // A tick that arrives after recording ended returns without posting again, which ends
            // the chain.
            if (!main.isRecording) {
                return;
            }
            // While paused, ticks keep coming but the time stands still, so a resume continues
            // from the same value.
            if (!main.isPaused) {
                main.elapsedMillis += 1000L;
            }
            // Elapsed time becomes mm:ss. For example, 125000 ms is 125 s and shows 02:05. Past 99
            // minutes the minutes field grows beyond two digits.
            long s = main.elapsedMillis / 1000L;
            main.durationText.setText(String.format("%02d:%02d", s / 60, s % 60));
            main.uiHandler.postDelayed(this, 1000L);
        }
    }

    static String galleryUi = "";

    /**
     * bleConnection is assigned this same DockController in onCreate. Both names reach one object
     * that serves the dock and the remote links.
     */
    DockController cameraManager;
    DockController bleConnection;
    CameraView cameraView;
    CameraControl cameraControl;
    FaceView faceView;
    FaceSurfaceView faceSurfaceView;
    PanoramaController panoramaController;
    FloatingImageAnimator moodCommentController;
    GimbalSequencer photoSequence;
    IrControl cameraHelper;
    RecordClock recordController;
    app.camera.overlay.RatioPanel manualController;
    com.torrodor.device.DeviceListPanel deviceController;
    com.torrodor.live.LiveSession liveAction;
    com.torrodor.gui.CommentAdapter commentListView;
    /** The dialog drawn over the screen: the live menu and the live end prompt. */
    CommonDialog dialogController;
    com.torrodor.camare.ObjectTrackView objectTrackView;
    SettingsPanel panelController;
    app.camera.overlay.ManualControls manualControls;
    app.analytics.BluetoothDeviceScanner bleScanner;
    /**
     * An adapter over captureQueue itself. addPresetItem adds to the list and then calls
     * notifyDataSetChanged.
     */
    android.widget.ArrayAdapter<CaptureItem> wayPoints;
    /**
     * Wrapped by Collections.synchronizedList, so each single call on it is locked by the list
     * itself.
     */
    final List<LiveItem> deviceItems = Collections.synchronizedList(new ArrayList<LiveItem>());
    /**
     * A plain list, changed on the UI thread. The way-point adapter shows it, and
     * startPhotoSequence is given it to drive the gimbal.
     */
    final List<CaptureItem> captureQueue = new ArrayList<>();
    DisplayMetrics displayMetrics;

    ViewGroup alertBarContainer;
    View addItemView, autoTrackingButton, broadcastLivingLayout, broadcastPrivacyLayout, cameraIcon,
            faceTrackingIcon, controlButtonA, fastModeView, flashLightIcon, manualView, overlayView,
            panoramaButton, trackingButton;
    TextView durationText, broadcastStateText;
    ListView deviceListView;
    PopupWindow moveFastPopup;
    AlertDialog frDialog;
    Toast closerHint, hintToast;

    // flashMode starts at the camera's own mode (CameraView opens the camera in 1, auto)
    int mode, currentEv = 501, currentMode, orientationAngle = 1, rotationAngle, elapsedSeconds, flashMode = 1,
            deviceRotation, firstReply, secondReply;
    /**
     * startTime is shared: RecordClock.startRecording sets it for a recording, and startLive sets
     * it for a live, whose length resetLiveState computes from it. commandSentAt is stamped when
     * readPose sends its query.
     */
    long elapsedMillis, startTime, pausedDuration, commandSentAt, lastFaceScanTime, lastLeScanTime,
            frameIntervalMillis;
    /**
     * awaitingFirstReply and awaitingSecondReply mark a pose read in progress, set by readPose and
     * cleared by resetDockState. isPaused only freezes the clock's count.
     */
    boolean autoPlay, awaitingFirstReply, awaitingSecondReply, deviceMode, dockScanning,
            hasPhotoError, isAutoFocus, isBusy, isCountingDown, isLandscapeRecording, isLive,
            isLiveYouTube, isPaused, isTrackingPaused, isRecording;
    /**
     * One timer serves the whole screen. onDestroy cancels it, which also discards any task still
     * scheduled on it, such as dockTask.
     */
    Timer timer = new Timer();
    TimerTask dockTask;
    Runnable repliesReadyTask, clockRunnable, clockTicker;
    /**
     * mainHandler and replyHandler are this same main-looper handler. Work posted on any of them
     * runs on the UI thread, and removeCallbacks on one affects all three.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    final Handler mainHandler = uiHandler;
    final Handler replyHandler = uiHandler;
    /**
     * Created in onCreate. startLive sends it messages 101 and 102, and resetLiveState removes
     * them.
     */
    MainMessageHandler messageHandler;

    /** Applies what a settings row has saved. */
    final ScreenPanel screenPanel = new ScreenPanel() {
        public void onCustomTrackingClick() {
            startActivity(new Intent(Main.this, Setting.class));
        }

        public void onExposureChanged() {
            // Reads the saved exposure value back from AppSettings and applies it to the open
            // camera.
            cameraView.setExposureValue(com.torrodor.lib.AppSettings.getExposureValue(Main.this));
        }

        public void onFaceCountdownChanged() {
            // The face, countdown, IR and speed rows only call refreshFaceStatus, which shows the
            // face overlay while tracking is on.
            refreshFaceStatus();
        }

        public void onFaceFrameChanged() {
            refreshFaceStatus();
        }

        public void onFaceTrackingChanged() {
            refreshFaceStatus();
        }

        public void onHoldingChanged() {
            refreshFaceStatus();
        }

        public void onIrSensitivityChanged() {
            refreshFaceStatus();
        }

        public void onMuteSoundChanged() {
            // The sound and quality rows re-apply all the saved camera settings in one call.
            cameraView.restoreCameraSettings();
        }

        public void onPictureQualityChanged() {
            cameraView.restoreCameraSettings();
        }

        public void onRemoteCountdownChanged() {
            refreshFaceStatus();
        }

        public void onShutterSoundChanged() {
            cameraView.restoreCameraSettings();
        }

        public void onTrackingSpeedChanged() {
            refreshFaceStatus();
        }

        public void onVideoFaceTrackingChanged() {
            refreshFaceStatus();
        }

        public void onVideoQualityChanged() {
            cameraView.restoreCameraSettings();
        }

        public void close() {
            // Passing null hides the open panel and forgets it. See setPanelController.
            setPanelController(Main.this, null);
        }

        public void refresh() {
            refreshPanel(Main.this);
            // The manual controls follow the saved manual flag each time the panel refreshes.
            if (app.camera.overlay.ManualPrefs.isManualEnabled(Main.this)) {
                manualControls.updatePanel();
                manualControls.showPanel();
            } else {
                manualControls.close(); // gives the camera back its own EV, WB and ISO
                manualControls.hidePanel();
            }
        }

        public void refreshFaceTracking() {
            refreshFaceStatus();
        }

        public void refreshSensitivity() {
            refreshFaceStatus();
        }

        public void refreshTracking() {
            refreshFaceStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or those calls return null.
        setContentView(R.layout.gw_integration_main);
        // The camera screens' folders, as the shutter camera sets them
        app.device2.DirectoryConfig.initDirectories(this, "", FileStorage.cameraVideoDir(), FileStorage.videoDir(false),
                FileStorage.cameraDir(), FileStorage.internalFilesDir() + "ImageIcon",
                FileStorage.internalFilesDir() + "Capture", FileStorage.cameraDir());
        // Kept so that startLive can size the live comment list to half the screen width.
        displayMetrics = getResources().getDisplayMetrics();
        messageHandler = new MainMessageHandler(this);
        alertBarContainer = (ViewGroup) findViewById(R.id.alertBar);
        durationText = (TextView) findViewById(R.id.tvDuration);
        broadcastStateText = (TextView) findViewById(R.id.tvBroadcastState);
        deviceListView = (ListView) findViewById(R.id.lvMoveFast);
        addItemView = findViewById(R.id.ivAddItem);
        autoTrackingButton = findViewById(R.id.iv_smart_video_move);
        trackingButton = findViewById(R.id.iv_fun);
        broadcastLivingLayout = findViewById(R.id.layoutLiving);
        broadcastPrivacyLayout = findViewById(R.id.layoutPrivacy);
        cameraIcon = findViewById(R.id.iv_photoRatio);
        faceTrackingIcon = findViewById(R.id.iv_camera);
        controlButtonA = findViewById(R.id.iv_single);
        fastModeView = findViewById(R.id.iv_smart_video_fast);
        flashLightIcon = findViewById(R.id.iv_flashLight);
        // flashMode starts at 1, so the icon starts selected. Only 3 deselects it, as toggleFlash
        // does too.
        flashLightIcon.setSelected(flashMode != 3);
        manualView = findViewById(R.id.viewManual);
        overlayView = findViewById(R.id.overlay);
        panoramaButton = findViewById(R.id.ivPanorama);
        // Two reusable toasts. Calling setText and show on one replaces its message instead of
        // stacking new toasts.
        hintToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        closerHint = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        // A single DockController carries both the dock and the remote links. Every other part of
        // the screen is handed this object.
        cameraManager = new DockController(this);
        bleConnection = cameraManager;
        cameraView = (CameraView) findViewById(R.id.cameraView);
        faceView = (FaceView) findViewById(R.id.faceView);
        faceSurfaceView = (FaceSurfaceView) findViewById(R.id.faceSurfaceView);
        // CameraControl reports mode codes to MainModeListener. IrControl later calls setMode on
        // it for 600 and 700.
        cameraControl = new CameraControl(cameraView, new MainModeListener(this));
        cameraHelper = new IrControl(this);
        recordController = new RecordClock(this);
        // clockRunnable is the same object as recordController, not a second clock.
        clockRunnable = recordController;
        panoramaController = new PanoramaController(this, cameraView, cameraManager);
        panoramaController.setStopListener(new PanoramaStopListener(this));
        manualControls = new app.camera.overlay.ManualControls(this, (ViewGroup) findViewById(R.id.manualContainer), cameraView);
        manualControls.setListener(new PanelDismissListener(this));

        // Each camera event goes to its own listener object from this package. Each listener is
        // built with this screen and reads or changes its fields.
        cameraView.setCaptureListener(new CameraCallbacks(this));
        cameraView.setFaceStateListener(new CameraStateListener(this));
        cameraView.setDetectionListener(new MainDetectionListener(this));
        cameraView.setPreviewSizeListener(new PreviewLayoutListener(this));
        cameraView.setRecordingListener(new RecordErrorListener(this));
        cameraView.setRecordStatusListener(new StorageFullListener(this));
        cameraView.setZoomListener(new ZoomChangeListener(this));
        cameraView.setRecordSessionListener(new LiveStatusListener(this));
        faceView.setFaceListener(new FaceViewListener(this));
        faceView.setCountdownListener(new FaceViewDialogListener(this));
        faceView.setActionListener(new FocusAnalyticsListener(this));
        faceSurfaceView.setGestureListener(new MainCameraListener(this));
        app.camera.overlay.ManualFocusController focus = new app.camera.overlay.ManualFocusController(this, cameraView);
        focus.setGestureListener(new GestureHandler(this));
        focus.createFocusView();
        deviceController = new com.torrodor.device.DeviceListPanel(this, (ViewGroup) findViewById(R.id.deviceListContainer),
                cameraManager);
        deviceController.setListener(new DeviceEventListener(this));
        faceSurfaceView.setCallback(new FaceStateHintListener(this));
        faceSurfaceView.setCameraView(cameraView);
        // faceSurfaceView gets both the camera view and the dock controller. While a face mode is
        // set, its faces steer the dock, as toggleTracking describes.
        faceSurfaceView.setEngine(cameraManager);
        faceSurfaceView.setCountText((TextView) findViewById(R.id.tvFaceCount));
        cameraView.setFaceListener(new FaceDetectionForwarder(this));

        manualController = new app.camera.overlay.RatioPanel(this, (ViewGroup) findViewById(R.id.ratioContainer));
        manualController.inflate();
        com.torrodor.camare.RatioAnimator ratioAnimator = new com.torrodor.camare.RatioAnimator(this);
        ratioAnimator.setViews(findViewById(R.id.maskTop), findViewById(R.id.maskBottom),
                findViewById(R.id.maskLeft), findViewById(R.id.maskRight));
        ratioAnimator.setCameraView(cameraView);
        // RatioAnimator becomes the ratio panel's callback. It holds the four mask views and the
        // camera view.
        manualController.setCallback(ratioAnimator);

        // The two packet listeners are attached before initBluetooth starts the links, and
        // onDestroy clears them before stopConnections.
        cameraManager.setDockPacketListener(new DockListener(this));
        cameraManager.setRemotePacketListener(new SecondaryDockListener(this));
        cameraManager.initBluetooth();
        // Only a dock link that is already up is queried here.
        if (cameraManager.getDockConnection().connected) { // this controller's own version answer gives it the dock's firmware byte
            cameraManager.getDockConnection().sendVersionQuery();
        }

        // Every direct child of the controls bar shares one ControlClickListener, which tells the
        // buttons apart itself. The two live layouts share MainClickListener the same way.
        setClickListener((ViewGroup) findViewById(R.id.controls), new ControlClickListener(this));
        setClickListener((ViewGroup) broadcastLivingLayout, new MainClickListener(this));
        setClickListener((ViewGroup) broadcastPrivacyLayout, new MainClickListener(this));
        addItemView.setOnClickListener(v -> addWayPoint());
        // The add view is taken out of its layout parent first. A view can have only one parent,
        // and addFooterView would throw if it still had one.
        detachView(addItemView);
        deviceListView.addFooterView(addItemView);
        // The adapter shows captureQueue directly, so each change to the list needs
        // notifyDataSetChanged, which addPresetItem calls.
        wayPoints = new android.widget.ArrayAdapter<>(this, android.R.layout.simple_list_item_1, captureQueue);
        deviceListView.setAdapter(wayPoints);
        findViewById(R.id.tvMoveFastStart).setOnClickListener(v -> showMoveFastDialog(this));
        SmartVideoClickListener smartVideo = new SmartVideoClickListener(this);
        // The four smart-video buttons share one SmartVideoClickListener, which tells them apart
        // by the clicked view.
        for (int id : new int[] {R.id.iv_smart_video_normal, R.id.iv_smart_video_fast, R.id.iv_smart_video_move,
                R.id.iv_smart_video_live_custom}) {
            findViewById(id).setOnClickListener(smartVideo);
        }
    }

    private static void setClickListener(ViewGroup group, View.OnClickListener listener) {
        // Only direct children get the listener. Views nested inside a child group are not
        // reached.
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setOnClickListener(listener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tear-down order: the recording and rotation polling, then the way-point sequence, the
        // scanner and the timer, then the panorama and the live. The Bluetooth listeners and links
        // go last.
        finishRecordingDefault();
        stopRotationPolling();
        if (photoSequence != null) {
            photoSequence.cancel();
        }
        if (bleScanner != null) {
            bleScanner.stopScan();
        }
        if (timer != null) {
            timer.cancel();
        }
        stopPanorama();
        resetLiveState();
        // The packet listeners are cleared before the links stop, so late packets no longer reach
        // this screen's listeners.
        cameraManager.setDockPacketListener(null);
        cameraManager.setRemotePacketListener(null);
        cameraManager.stopConnections();
    }

    // ---- capture ----

    void setMode(int mode) {
        // mode 0 is photo. Any other value counts as video for isVideoMode and selects the video
        // icon.
        this.mode = mode;
        refreshSelectionState();
    }

    void applyOrientation(int kind) {
        // Stores the orientation kind, 1 or 3 as toggleSmartVideo alternates it, and switches to
        // mode 1, a video mode.
        orientationAngle = kind;
        setMode(1);
    }

    /** The video key: starts a video of this kind (1 normal, 3 fast), or stops the one recording. */
    void startCountdown(int kind) {
        // No countdown runs here. The key starts a recording of the given kind, or finishes the
        // one in progress.
        if (isRecording) {
            finishRecordingDefault();
        } else {
            startRecordingSession(this, kind);
        }
    }

    void finishRecording(int code, boolean save) {
        // The recorder is paused and the clock reset only while recording. Photo mode is set in
        // either case.
        if (isRecording) {
            cameraView.pauseRecording();
            recordController.reset();
        }
        setMode(0);
    }

    void finishRecordingDefault() {
        // 240 and true are the values every default finish passes.
        finishRecording(240, true);
    }

    void savePhoto(byte[] jpeg, boolean fade) {
        if (jpeg == null) {
            return;
        }
        // The name is IMG_ plus the current time in milliseconds, placed in the image folder that
        // onCreate configured.
        String path = app.device2.DirectoryConfig.imageDir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg";
        // saveTempPhoto calls savePicture with the same -1 and false. Only the last flag differs.
        cameraView.savePicture(jpeg, path, -1, false, true);
    }

    void saveTempPhoto(byte[] jpeg) {
        try {
            // An empty suffix gives the file no extension. If getExternalCacheDir returns null,
            // createTempFile falls back to the system temp directory.
            String path = File.createTempFile("345", "", getExternalCacheDir()).getPath();
            cameraView.savePicture(jpeg, path, -1, false, false);
            if (liveAction != null) {
                // the flagged frame of a live start is the live's cover
                liveAction.setCoverPath(path);
            }
        } catch (java.io.IOException e) {
            debugLog("saveTempPhoto " + e);
        }
    }

    void refreshRecordingUi() {
        recordController.refresh();
    }

    void resetCameraUi() {
        setMode(0);
        enableAllButtons();
    }

    /** Face tracking on or off: the software detector's faces steer the dock while it is on. */
    void toggleTracking(boolean on) {
        // The face icon's selected state is the tracking flag itself. isTracking reads it back, so
        // nothing else stores it.
        faceTrackingIcon.setSelected(on);
        // The face mode is the EV code minus 500, so 501 gives 1 and 504 gives 4. Off is 0.
        // currentEv starts at 501, so a first enable uses mode 1.
        faceSurfaceView.setFaceMode(on ? currentEv - 500 : 0);
        if (on) {
            cameraView.startFaceDetectionPreview();
        } else {
            cameraView.stopFaceDetectionPreview();
        }
    }

    boolean isTracking() {
        return faceTrackingIcon.isSelected();
    }

    boolean isVideoMode() {
        return mode != 0;
    }

    boolean isDeviceConnected() {
        return cameraManager.isDockConnected() || cameraManager.isRemoteConnected();
    }

    boolean isFaceTrackingSupported() {
        return true;
    }

    boolean isGimbalAvailable() {
        // Only the dock counts here. isDeviceConnected also accepts the remote.
        return cameraManager.isDockConnected();
    }

    // ---- tracking ----

    /** Applies a tracking mode: 501 to 504 face tracking, 600 IR. */
    void handleMenuAction(int ev) {
        // currentEv is kept so that handleModeButton and switchToFaceMode can apply the same code
        // again.
        currentEv = ev;
        // RESULT_OK, which is -1, is passed as the state value.
        cameraControl.setMode(ev, RESULT_OK);
        // Code 600 reaches the camera control but does not turn face tracking on.
        if (ev >= 501 && ev <= 504) {
            toggleTracking(true);
        }
    }

    void handleModeButton() {
        // A toggle: when tracking is on it turns off, and when it is off the last tracking code is
        // applied again.
        if (isTracking()) {
            toggleTracking(false);
        } else {
            handleMenuAction(currentEv);
        }
    }

    /** Starts the tracked face afresh (the widest one) and drops a running face countdown. */
    void resetFaceTracking() {
        faceSurfaceView.reset();
    }

    void resetFaceOverlay() {
        faceView.clearFaces();
    }

    void refreshFaceStatus() {
        // The face overlay is visible only while tracking is on. The settings rows call this after
        // each change.
        faceView.setVisibility(isTracking() ? View.VISIBLE : View.GONE);
    }

    void hideTrackingViews() {
        autoTrackingButton.setSelected(false);
        faceView.clearFaces();
    }

    /** Reads the display rotation every 500 ms while IR or no face mode is on. */
    private final Runnable rotationPoll = new Runnable() {
        @Override
        public void run() {
            // The rotation is only stored. Readers of deviceRotation see the value from the last
            // poll, at most 500 ms old.
            deviceRotation = getWindowManager().getDefaultDisplay().getRotation();
            // Posts itself again every 500 ms until stopRotationPolling removes it.
            uiHandler.postDelayed(this, 500L);
        }
    };

    void startRotationPolling() {
        // Removing any pending run first keeps a second start from running two polling chains at
        // once.
        uiHandler.removeCallbacks(rotationPoll);
        uiHandler.post(rotationPoll);
    }

    void stopRotationPolling() {
        uiHandler.removeCallbacks(rotationPoll);
    }

    // ---- UI ----

    void hideViews() {
        alertBarContainer.setVisibility(View.GONE);
        manualView.setVisibility(View.GONE);
    }

    void enableAllButtons() {
        // Enables only the direct children of the controls bar.
        setAllEnabled((ViewGroup) findViewById(R.id.controls), true);
    }

    private static void setAllEnabled(ViewGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(enabled);
        }
    }

    void refreshSelectionState() {
        // The video icon is selected in any non-zero mode.
        findViewById(R.id.iv_video).setSelected(mode != 0);
    }

    void resetRotate() {
        rotationAngle = 0;
    }

    void showPicMenu() {
        setMode(0);
    }

    void showSpeedMenu() {
        deviceListView.setVisibility(View.VISIBLE);
    }

    void showPrepareMoveFast() {
        findViewById(R.id.layoutMoveFast).setVisibility(View.VISIBLE);
    }

    void showDuration(int speed, int dur) {
        // Shows speed and duration as "speed/dur". For example, 2 and 30 show as "2/30".
        durationText.setText(speed + "/" + dur);
    }

    void showTip(String title, String msg, int iconRes, int ms) {
        // Shown as a dialog with an OK button. An iconRes of -1 means no icon.
        showTipDialog(this, title, msg, iconRes);
    }

    void showNotConnectedDialog() {
        showAlert(this, getString(R.string.gw_device_not_connected), "");
    }

    void detachView(View view) {
        // Takes the view out of its parent so it can be added elsewhere. A view with no parent, or
        // null, is left alone.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    void updatePicbotIcons(int mode) {
        controlButtonA.setTag(mode);
    }

    void debugLog(String text) {
        Log.d("Main", text);
    }

    void restartActivity() {
        // The new screen is started before this one finishes.
        startActivity(new Intent(this, Main.class));
        finish();
    }

    // ---- camera and dock ----

    void releaseCameras() {
        // Switches to the other camera, then sets the zoom back to 0.
        cameraView.switchCamera();
        scheduleZoomSync(true);
    }

    void scheduleZoomSync(boolean reset) {
        if (reset) {
            cameraView.setZoom(0);
        }
    }

    void resetPreviewState() {
        // Only the paused flag changes. The preview itself keeps running.
        isTrackingPaused = true;
    }

    void restorePreviewState() {
        isTrackingPaused = false;
    }

    /** Lists the docks and remotes around in the device list while it shows. */
    void scanBluetoothDevices(boolean on) {
        // The flag is stored even when no scan starts. A scan starts only when asked to turn on
        // while the device list is showing.
        dockScanning = on;
        if (!on || !deviceController.isShowing()) {
            return;
        }
        if (bleScanner == null) {
            // The scanner is built once, for the product chosen in ProductConfig, and then reused.
            // The dock and remote maps it reports go straight to the device list.
            bleScanner = new app.analytics.BluetoothDeviceScanner(this, app.device2.ProductConfig.getChoiceProduct(this));
            bleScanner.setListener(new app.analytics.BluetoothDeviceScanner.ScanListener() {
                public void onScanReady() {
                }

                public void onDevicesUpdated(java.util.Map<String, android.bluetooth.BluetoothDevice> docks,
                        java.util.Map<String, android.bluetooth.BluetoothDevice> remotes) {
                    deviceController.updateDevices(docks, remotes);
                }

                public void onScanUnavailable(boolean hasLE, boolean hasAdapter, boolean isEnable) {
                }
            });
        }
        bleScanner.startScan();
        deviceController.startLoading();
    }

    void startBluetoothScan(boolean on) {
        scanBluetoothDevices(on);
    }

    void stopBluetoothScan() {
        // Stops the dock controller's own scan, not the device-list scanner that stopDevices
        // stops.
        cameraManager.stopScan();
    }

    /** The device list is closed or a device picked: its scan stops, the links stay. */
    void stopDevices() {
        dockScanning = false;
        if (bleScanner != null) {
            bleScanner.stopScan();
        }
        deviceController.updateEmptyView();
    }

    void resetDockState() {
        // Drops a pending pose read, so neither reply counts as awaited any more.
        awaitingFirstReply = false;
        awaitingSecondReply = false;
    }

    void startPanorama() {
        panoramaButton.setSelected(true);
        // panoramaSaver receives the stitched image or the failure.
        panoramaController.startPanorama(panoramaSaver);
    }

    /** The stitched panorama: one JPEG in the panorama folder, shown on the gallery thumbnail. */
    final com.torrodor.panorama.Stitcher.StitchListener panoramaSaver = new com.torrodor.panorama.Stitcher.StitchListener() {
        public void onResult(android.graphics.Bitmap bitmap) {
            // The file is PANO_ plus the current time in milliseconds, in the panorama folder,
            // written as JPEG at quality 90.
            File file = new File(app.device2.DirectoryConfig.panoramaDir, "PANO_" + System.currentTimeMillis() + ".jpg");
            // try-with-resources closes the stream even when compress throws.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            } catch (java.io.IOException e) {
                // A write failure is only logged. The thumbnail below still shows the bitmap, and
                // the panorama still stops.
                debugLog("panorama " + e);
            }
            // View changes and stopPanorama go through runOnUiThread, which runs them at once when
            // already on the UI thread.
            runOnUiThread(() -> {
                findViewById(R.id.iv_photo_thumb).setBackground(new android.graphics.drawable.BitmapDrawable(getResources(), bitmap));
                stopPanorama();
            });
        }

        public void onFailed(boolean completed) {
            // A failed stitch only stops the panorama. Nothing is saved, whatever completed says.
            runOnUiThread(Main.this::stopPanorama);
        }

        public void onStitched(org.opencv.core.Mat mat) {
        }

        public void onStart() {
        }
    };

    /** Ends a running panorama; does nothing when none runs. */
    void stopPanorama() {
        // Both null checks let this run even when onCreate has not created these objects.
        if (panoramaController != null && panoramaController.isCapturing()) {
            panoramaController.cancel();
        }
        if (panoramaButton != null) {
            panoramaButton.setSelected(false);
        }
    }

    // ---- live ----

    /** Request code of every live setup screen; its result carries the LiveSession to stream. */
    static final int REQUEST_LIVE = 1;

    void startCustomLive() {
        // Every live setup screen uses REQUEST_LIVE, so onActivityResult handles all of them the
        // same way.
        startActivityForResult(liveIntent(new Intent(this, CreateCustomLiveActivity.class)), REQUEST_LIVE);
    }

    /** The live setup screens read the camera and the mirror settings from LiveCameraParams. */
    Intent liveIntent(Intent intent) {
        // The preview is mirrored for the front camera. The stream mirror follows the mirror
        // button's selected state.
        boolean front = cameraView.getCameraFacing() == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        // before the camera has opened there are no camera settings: the setup screen shows no preview
        com.torrodor.camera.CameraParams camera = cameraView.camera != null ? cameraView.getCameraParams() : null;
        LiveCameraParams params = new LiveCameraParams(camera)
                .setPreviewMirror(front).setStreamMirror(findViewById(R.id.ivLiveMirror).isSelected());
        // the Facebook screen reads the camera settings alone
        intent.putExtra(com.torrodor.camera.CameraParams.class.getCanonicalName(), camera);
        // createArguments adds the LiveCameraParams to the same intent that already carries the
        // camera settings.
        return intent.putExtras(CreateLiveBaseActivity.createArguments(params));
    }

    /**
     * A live setup screen's result holds its session under the session class's canonical name (as
     * RtspActivity reads it): the panel shows and the stream starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything other than a live setup result with RESULT_OK and extras is ignored.
        if (requestCode != REQUEST_LIVE || resultCode != RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        // The first extra whose value is a LiveSession is taken, whatever its key. The search
        // stops there.
        for (String key : data.getExtras().keySet()) {
            Object value = data.getExtras().get(key);
            if (value instanceof LiveSession) {
                liveAction = (LiveSession) value;
                liveAction.setHandler(uiHandler);
                if (android.text.TextUtils.isEmpty(liveAction.getTitle())) {
                    // a session without a title (custom RTMP) is published under its address
                    liveAction.setTitle(liveAction.getPlayUrl());
                }
                if (android.text.TextUtils.isEmpty(liveAction.getRoomId())) {
                    liveAction.setRoomId(liveAction.getTitle()); // and named by its title (Restream) or address
                }
                dockScanning = true;
                broadcastLivingLayout.setVisibility(View.VISIBLE);
                broadcastStateText.setText(R.string.gw_live_connecting);
                // isLive is still false here and liveAction is set, so startLiveVideo posts
                // LiveStartRunnable.
                startLiveVideo(this);
                return;
            }
        }
    }

    /** Ends a running stream; the publish / delete choice shows for it. */
    void resetLiveState() {
        // Only a running live is stopped. The refresh messages 101 and 102 are dropped, the
        // recorder is paused, and the length is stored in whole seconds: a live started 95500 ms
        // ago stores 95.
        if (isLive) {
            isLive = false;
            messageHandler.removeMessages(101);
            messageHandler.removeMessages(102);
            cameraView.pauseRecording();
            liveAction.setElapsedTime((System.currentTimeMillis() - startTime) / 1000L);
            broadcastStateText.setText("");
            broadcastPrivacyLayout.setVisibility(View.VISIBLE);
        }
        // Set again so that the flag is false on both paths.
        isLive = false;
    }

    void toggleLiveOption() {
        View mirror = findViewById(R.id.ivLiveMirror);
        mirror.setSelected(!mirror.isSelected());
        // A negative X scale mirrors the preview view on screen, and 1 undoes it.
        cameraView.setScaleX(mirror.isSelected() ? -1f : 1f);
    }

    void updatePrivacyButton() {
        broadcastPrivacyLayout.setVisibility(isLive ? View.GONE : View.VISIBLE);
    }

    // ---- static helpers the listeners call ----

    /** The shutter action: 10 is the on-screen button, else the remote key id. */
    static void startGimbalMove(Main main, int src) {
        // The on-screen button, 10, waits no countdown. A remote key waits the remote countdown
        // saved in AppSettings.
        int seconds = src == 10 ? 0 : com.torrodor.lib.AppSettings.getCountDownSecRemote(main);
        // In a video mode the key toggles recording. In photo mode a countdown above 0 goes to
        // CameraControl, and 0 or less shoots at once. For example, 3 seconds gives a 3 s
        // countdown, then the picture.
        if (main.mode != 0) {
            toggleRecording(main);
        } else if (seconds > 0) {
            // CameraControl ignores this request while its own countdown is still running.
            main.cameraControl.startCountdown(seconds, new CameraProgressListener(main));
        } else {
            main.cameraView.takePictureWithLocation();
        }
    }

    /** A remote arrow (70 to 78) or the dock's 408: the user steers, so tracking stops. */
    static void switchToManualMode(Main main, int id) {
        // Any arrow code stops tracking the same way, because id is not looked at.
        main.toggleTracking(false);
    }

    static void showManualModeTip(Main main, int id) {
        main.hintToast.setText(R.string.Exit_manual_mode_by_taking_picture);
        main.hintToast.show();
    }

    static void dispatchCommand(Main main, int id) {
        switchToManualMode(main, id);
    }

    static void setFlashEnabled(Main main, boolean click) {
        // This zooms the camera in, and setLightEnabled below zooms it out. The click flag is not
        // passed on.
        main.cameraView.zoomIn(false);
    }

    static void setLightEnabled(Main main, boolean click) {
        main.cameraView.zoomOut(false);
    }

    /** Cycles the camera's flash: 1 auto, 2 on, 3 off. */
    static void toggleFlash(Main main) {
        // The cycle runs 1 to 2, 2 to 3, and 3 back to 1, because 3 % 3 + 1 is 1.
        main.flashMode = main.flashMode % 3 + 1;
        main.cameraView.setFlashMode(main.flashMode);
        // The icon is selected unless the flash is off, which is 3.
        main.flashLightIcon.setSelected(main.flashMode != 3);
    }

    /** Asks the dock for its pan and tilt, then stores them under the preset. */
    static void savePreset(Main main, byte preset) {
        // The pan reply goes in the high 16 bits and the tilt's low 16 bits in the low half. For
        // example, pan 10 and tilt -5 store 10<<16 | 0xfffb, which is 720891.
        main.readPose(() -> main.getSharedPreferences("TorroDor", MODE_PRIVATE).edit()
                .putInt("Preset" + preset, main.firstReply << 16 | (main.secondReply & 0xffff)).apply());
    }

    /** Drives the dock to the stored preset's pan, then tilt. */
    static void applyPreset(Main main, byte preset) {
        // A preset that was never saved reads -1, and then nothing is sent.
        int v = main.getSharedPreferences("TorroDor", MODE_PRIVATE).getInt("Preset" + preset, -1);
        if (v != -1) {
            // v >> 16 is an arithmetic shift, so a negative pan keeps its sign. (short) v turns
            // the low 16 bits back into a signed tilt. For example, 720891 gives pan 10 and tilt
            // -5.
            main.cameraManager.getDockConnection().sendIntervalY(v >> 16);
            // The tilt goes 60 ms after the pan, the same spacing readPose uses between its two
            // queries.
            main.uiHandler.postDelayed(() -> main.cameraManager.getDockConnection().sendIntervalZ((short) v), 60);
        }
    }

    /** Dock event 220 (or the remote's): asks whether to run the ISP update. */
    static void checkIspUpdate(Main main, boolean remote) {
        // A finishing screen gets no dialog.
        if (main.isFinishing()) {
            return;
        }
        // The positive button sends the update start command over the dock link, or over the
        // remote link when remote is true. Cancel only closes the dialog.
        new AlertDialog.Builder(main).setTitle(main.getString(com.torrodor.ui.R.string.ispAlertTitle))
                .setMessage(main.getString(com.torrodor.ui.R.string.ispRestartMsg))
                .setPositiveButton(main.getString(com.torrodor.ui.R.string.ispUpdate), new IspUpdateClickListener(main, remote))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    static void setDockTask(Main main, TimerTask task) {
        main.dockTask = task;
    }

    static void showScreenLock(Main main) {
        main.overlayView.setVisibility(View.VISIBLE);
    }

    static void removeOverlay(Main main, View view) {
        view.setVisibility(View.GONE);
    }

    static void resetOverlay(Main main, int kind) {
        main.panoramaController.setRotationMode(kind);
    }

    static void refreshPanel(Main main) {
        if (main.panelController != null) {
            // populate reloads the rows of the open panel. With no panel open, nothing happens.
            main.panelController.populate();
        }
    }

    static void setDebugStartTitle(Main main) {
        main.debugLog("start");
    }

    static void setOutOfRangeTitle(Main main) {
        main.debugLog("out of range");
    }

    static void dismissSmartPopup(Main main) {
        if (main.moveFastPopup != null) {
            main.moveFastPopup.dismiss();
        }
    }

    static void resetControls(Main main) {
        main.enableAllButtons();
    }

    static void resetCameraMode(Main main) {
        main.setMode(0);
    }

    static void resetModeButtons(Main main) {
        main.trackingButton.setSelected(false);
        main.autoTrackingButton.setSelected(false);
    }

    static void resetManualMode(Main main) {
        main.manualView.setVisibility(View.GONE);
    }

    static void setModeButtonState(Main main, int mode, boolean selected) {
        main.currentMode = mode;
        main.trackingButton.setSelected(selected);
    }

    static void setPanelController(Main main, SettingsPanel panel) {
        // The old panel is hidden only when clearing. Replacing it with a new panel does not hide
        // the old one.
        if (main.panelController != null && panel == null) {
            main.panelController.hide();
        }
        main.panelController = panel;
    }

    static void toggleFaceTracking(Main main) {
        main.toggleTracking(!main.isTracking());
    }

    static void switchToCameraMode(Main main) {
        main.toggleTracking(false);
    }

    static void switchToFaceMode(Main main) {
        // Applies the last tracking code again. When that code is 501 to 504, it also turns face
        // tracking on.
        main.handleMenuAction(main.currentEv);
    }

    /**
     * The camera has no face detection of its own: asks once a screen whether to track faces in
     * software (camera mode), as the auto flag would; a later camera start, recording or live asks no more.
     */
    static void showFrDialog(Main main) {
        // frDialog is kept after showing, so a second call on this screen returns here.
        if (main.isFinishing() || main.frDialog != null) {
            return;
        }
        main.frDialog = new AlertDialog.Builder(main).setTitle(R.string.Tracking_Mode).setMessage(R.string.gw_face_mode_software_ask)
                .setPositiveButton(android.R.string.ok, (d, which) -> new CameraStartTask(main).run())
                .setNegativeButton(android.R.string.cancel, (d, which) -> new ResetRunnable(main).run()).show();
    }

    static void showFaceTrackingError(Main main) {
        main.alertBarContainer.setTag("FaceTracking");
        main.alertBarContainer.setVisibility(View.VISIBLE);
    }

    static void dismissFaceTrackingError(Main main) {
        main.alertBarContainer.setVisibility(View.GONE);
    }

    static void showOverlays(Main main) {
        main.findViewById(R.id.controls).setVisibility(View.VISIBLE);
    }

    static void hideOverlays(Main main) {
        main.findViewById(R.id.controls).setVisibility(View.GONE);
    }

    static void toggleRecording(Main main) {
        toggleRecording(main, !main.isRecording);
    }

    static void toggleRecording(Main main, boolean start) {
        // There are three cases. A start with tracking on runs RecordStartRunnable and sets the
        // clock fields by hand. A start without tracking uses mode 3 and the clock's own
        // startRecording. A stop while recording finishes the recording. A start while already
        // recording, or a stop while idle, does nothing.
        if (start && !main.isRecording && main.isTracking()) {
            // with face tracking on, detection is set up along with the recording
            new RecordStartRunnable(main, main.orientationAngle).run();
            main.elapsedMillis = 0;
            main.isRecording = true;
            main.durationText.setText("00:00");
            main.recordController.refresh();
        } else if (start && !main.isRecording) {
            // mode 3 marks video. elapsedSeconds holds the kind that startRecordingSession stored,
            // and it is handed to the recorder.
            main.mode = 3;
            main.cameraView.startVideoRecording(main.elapsedSeconds);
            main.recordController.startRecording();
        } else if (!start && main.isRecording) {
            main.finishRecordingDefault();
        }
    }

    static void pauseRecording(Main main) {
        // With isPaused set, RecordClock keeps ticking but stops adding time.
        main.isPaused = true;
        main.cameraView.pauseMediaRecorder();
    }

    static void resumeRecording(Main main) {
        main.isPaused = false;
        main.cameraView.resumeMediaRecorder();
    }

    static void startRecordingSession(Main main, int kind) {
        // The kind, 1 for normal or 3 for fast, is kept in elapsedSeconds, and toggleRecording
        // hands it to startVideoRecording.
        main.elapsedSeconds = kind;
        toggleRecording(main, true);
    }

    static void stopClock(Main main, Runnable ticker) {
        // Removes the recording clock's pending tick and keeps ticker. The ticker is not posted
        // here.
        main.uiHandler.removeCallbacks(main.recordController);
        main.clockTicker = ticker;
    }

    static void updateCounterLabel(Main main, TextView label, int count) {
        label.setText(String.valueOf(count));
    }

    static void saveRecordedFile(Main main, String path, String name, long ms) {
        main.debugLog("video " + path + " " + ms);
    }

    static void sendInBackground(Main main, byte[] jpeg, boolean fade) {
        // Saving runs on a new thread, so the JPEG write stays off the calling thread.
        new Thread(() -> main.savePhoto(jpeg, fade)).start();
    }

    static void startPendingCapture(Main main) {
        // currentMode is the value last given to setModeButtonState.
        main.startCountdown(main.currentMode);
    }

    static void startYouTubeLive(Main main) {
        launchYoutubeLive(main);
    }

    static void resetPendingCapture(Main main, Object unused) {
        main.isBusy = false;
    }

    static void resetPendingLive(Main main, Object unused) {
        main.isLiveYouTube = false;
    }

    static void reset(Main main, Object unused) {
        main.isCountingDown = false;
    }

    /**
     * A move-fast way-point: reads the gimbal's pan and tilt (dock events 261 and 262), then
     * grabs a preview frame for it (PreviewFrameCallback adds it to captureQueue).
     */
    void addWayPoint() {
        // The add button is disabled here, so another tap cannot start a second read while this
        // one runs. It is not enabled again in this method.
        addItemView.setEnabled(false);
        // The preview frame is grabbed only after readPose has the replies, so the item's pose and
        // its picture belong together.
        readPose(() -> cameraView.camera.setOneShotPreviewCallback(new PreviewFrameCallback(this, new CaptureItem())));
    }

    /** Reads the gimbal's pan and tilt (dock events 261 and 262) into firstReply and secondReply, then runs then. */
    void readPose(Runnable then) {
        // Both flags are set before anything is sent, so a reply that arrives right after the
        // write counts as awaited.
        awaitingFirstReply = true;
        awaitingSecondReply = true;
        repliesReadyTask = then;
        commandSentAt = System.currentTimeMillis();
        cameraManager.getDockConnection().writeCommand(app.bluetooth.CommandCodes.commandCode97);
        // The second query goes 60 ms after the first, not at the same moment.
        uiHandler.postDelayed(() -> cameraManager.getDockConnection().writeCommand(app.bluetooth.CommandCodes.commandCode98), 60);
    }

    static void addPresetItem(Main main, CaptureItem item) {
        // Copies the last pose replies. index is 1-based, so the first way-point is 1.
        item.pan = main.firstReply;
        item.tilt = main.secondReply;
        item.index = main.captureQueue.size() + 1;
        main.captureQueue.add(item);
        main.wayPoints.notifyDataSetChanged();
    }

    static void trackVideoMove(Main main) {
        main.showPrepareMoveFast();
    }

    /** The move-fast popup: video speed and duration lists, start (runs the way-points) and cancel. */
    static void showMoveFastDialog(Main main) {
        // A running way-point sequence is cancelled and forgotten before the popup opens.
        if (main.photoSequence != null) {
            main.photoSequence.cancel();
        }
        main.photoSequence = null;
        View content = android.view.LayoutInflater.from(main).inflate(R.layout.gw_move_fast_popup, null);
        // The speed list offers 1, 2, 4 and 8, and the duration list offers 10, 30, 60 and 120.
        // The last arguments, 1 and 10, are the starting choices.
        app.ui.adapter.SpeedAdapter speed = new app.ui.adapter.SpeedAdapter(main, new int[] {1, 2, 4, 8}, 1);
        app.ui.adapter.DurationAdapter duration = new app.ui.adapter.DurationAdapter(main, new int[] {10, 30, 60, 120}, 10);
        ListView speeds = (ListView) content.findViewById(R.id.lvSpeed);
        speeds.setAdapter(speed);
        speeds.setOnItemClickListener(new ModeItemClickListener(main, speed, duration));
        ListView durations = (ListView) content.findViewById(R.id.lvDuration);
        durations.setAdapter(duration);
        // Each list's click listener gets both adapters.
        durations.setOnItemClickListener(new ResolutionItemClickListener(main, duration, speed));
        content.findViewById(R.id.btnStart).setOnClickListener(new MainConfirmClickListener(main, speed, duration));
        content.findViewById(R.id.btnCancel).setOnClickListener(new MainDismissClickListener(main));
        // A focusable popup, so it takes key input such as Back.
        main.moveFastPopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        main.moveFastPopup.setOnDismissListener(new MainPopupDismissListener(main));
        main.moveFastPopup.showAtLocation(main.cameraView, android.view.Gravity.CENTER, 0, 0);
        // The label shows the starting choice, for example "1/10".
        main.showDuration(speed.getSelected(), duration.getSelected());
    }

    /** Drives pan/tilt to each stored way-point in turn. */
    static void startPhotoSequence(Main main, List<CaptureItem> items, int speed, int dur) {
        // Each way-point becomes a pose, in queue order, and the sequencer moves through them over
        // dur.
        List<PanTiltPose> poses = new ArrayList<>();
        for (CaptureItem item : items) {
            poses.add(pose(item.pan, item.tilt));
        }
        main.photoSequence = new GimbalSequencer(main.cameraManager);
        // The step listener is given the chosen speed and the number of poses.
        main.photoSequence.setListener(new SequenceStepListener(main, speed, poses.size()));
        main.photoSequence.startSequence(poses, dur);
    }

    private static PanTiltPose pose(int pan, int tilt) {
        PanTiltPose pose = new PanTiltPose();
        pose.setPan(pan);
        pose.setTilt(tilt);
        return pose;
    }

    static void launchYoutubeLive(Main main) {
        main.startActivityForResult(main.liveIntent(new Intent(main, com.torrodor.gui.CreateYtLiveActivity.class)),
                REQUEST_LIVE);
    }

    static void launchFacebookLive(Main main) {
        main.startActivityForResult(main.liveIntent(new Intent(main, com.torrodor.gui.BroadcastLiveActivity.class)),
                REQUEST_LIVE);
    }

    static void launchRestreamLive(Main main) {
        main.startActivityForResult(main.liveIntent(new Intent(main, com.torrodor.gui.CreateRestreamLiveActivity.class)),
                REQUEST_LIVE);
    }

    /** The stream is up: the clock starts and the next preview frame becomes the cover. */
    static void startLive(Main main) {
        // startTime now marks the start of the live, and resetLiveState measures the live's length
        // from it.
        main.isLive = true;
        main.startTime = System.currentTimeMillis();
        main.broadcastStateText.setText(main.liveAction.getConnectedText(main));
        // hasPhotoError flags the next one-shot frame as the cover, which saveTempPhoto stores on
        // the session.
        main.hasPhotoError = true;
        main.cameraView.requestOneShotFrame();
        // The comment list and the reaction layer are added to the root only once, then reused by
        // every later live on this screen.
        if (main.commentListView == null) {
            // the viewers' comments and reactions over the preview (MainMessageHandler refreshes them)
            ViewGroup root = (ViewGroup) main.findViewById(android.R.id.content);
            android.widget.RelativeLayout reactions = new android.widget.RelativeLayout(main);
            root.addView(reactions, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            main.moodCommentController = new FloatingImageAnimator(main, reactions);
            ListView comments = new ListView(main);
            comments.setId(R.id.lvLiveComments);
            main.commentListView = new com.torrodor.gui.CommentAdapter(main);
            comments.setAdapter(main.commentListView);
            // The comment list is half the screen width wide and as tall as its content needs.
            root.addView(comments, new ViewGroup.LayoutParams(main.displayMetrics.widthPixels / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        main.commentListView.setComments(null);
        // These two messages start the refreshes that resetLiveState removes when the live ends.
        main.messageHandler.sendEmptyMessage(101);
        main.messageHandler.sendEmptyMessage(102);
    }

    /** Streams the chosen session (LiveStartRunnable), unless it already runs. */
    static void startLiveVideo(Main main) {
        // Needs a chosen session and no live already running. The start itself is posted, not run
        // here.
        if (main.liveAction != null && !main.isLive) {
            main.uiHandler.post(new LiveStartRunnable(main));
        }
    }

    static void stopLive(Main main) {
        main.resetLiveState();
    }

    static void showNetworkError(Main main, String text) {
        Toast.makeText(main, text, Toast.LENGTH_SHORT).show();
    }

    /** After publish (1) or delete (0): records, another live, home or close (MainDialogListener). */
    static void showLiveEndDialog(Main main, int published) {
        // Any running live is ended first, then both live panels are hidden.
        main.resetLiveState();
        main.broadcastPrivacyLayout.setVisibility(View.GONE);
        main.broadcastLivingLayout.setVisibility(View.GONE);
        CommonDialog dialog = liveDialog(main);
        dialog.setTitle(main.getString(R.string.gw_live_end_title));
        // published 0 gives the delete text. Any other value gives the publish text.
        dialog.setMessage(main.getString(published == 0 ? R.string.gw_live_end_tip_delete : R.string.gw_live_end_tip_publish));
        List<CommonDialog.DialogItem> items = new ArrayList<>();
        items.add(new CommonDialog.DialogItem("records", main.getString(R.string.gw_live_end_records)));
        items.add(new CommonDialog.DialogItem("start", main.getString(R.string.gw_live_end_start)));
        items.add(new CommonDialog.DialogItem("home", main.getString(R.string.gw_live_end_home)));
        items.add(new CommonDialog.DialogItem("close", main.getString(R.string.gw_live_end_close)));
        dialog.setItems(items);
        dialog.setListener(new MainDialogListener(main));
        dialog.show();
    }

    private static CommonDialog liveDialog(Main main) {
        // A single CommonDialog is made on first use and reset before each reuse. The live menu
        // and the live end prompt share it.
        if (main.dialogController == null) {
            main.dialogController = new CommonDialog(main, (ViewGroup) main.findViewById(android.R.id.content));
        }
        main.dialogController.reset();
        return main.dialogController;
    }

    static void showLiveGroupDialog(Main main) {
        main.broadcastPrivacyLayout.setVisibility(View.VISIBLE);
    }

    static void onLiveGroupPicked(Main main, int viewId) {
        main.broadcastPrivacyLayout.setVisibility(View.GONE);
    }

    /** The live button: while a live runs, its panel shows or hides; else the platform menu opens. */
    static void toggleLiveMenu(Main main) {
        View v = main.broadcastLivingLayout;
        if (main.isLive) {
            v.setVisibility(v.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return;
        }
        CommonDialog dialog = liveDialog(main);
        dialog.setTitle(main.getString(R.string.gw_live_menu_title));
        List<CommonDialog.DialogItem> items = new ArrayList<>();
        items.add(new CommonDialog.DialogItem("youtube", main.getString(R.string.gw_live_menu_youtube)));
        items.add(new CommonDialog.DialogItem("facebook", main.getString(R.string.gw_live_menu_facebook)));
        items.add(new CommonDialog.DialogItem("restream", main.getString(R.string.gw_live_menu_restream)));
        items.add(new CommonDialog.DialogItem("custom", main.getString(R.string.gw_live_menu_custom)));
        dialog.setItems(items);
        // Each choice hides the dialog and opens the matching setup screen. All of them return
        // through REQUEST_LIVE.
        dialog.setListener((view, value) -> {
            main.dialogController.hide();
            if ("youtube".equals(value)) {
                launchYoutubeLive(main);
            } else if ("facebook".equals(value)) {
                launchFacebookLive(main);
            } else if ("restream".equals(value)) {
                launchRestreamLive(main);
            } else if ("custom".equals(value)) {
                main.startCustomLive();
            }
        });
        dialog.show();
    }

    static void toggleFunMenu(Main main) {
        main.trackingButton.setSelected(!main.trackingButton.isSelected());
    }

    static void toggleBetaMenu(Main main) {
        toggleFunMenu(main);
    }

    static void toggleSmartVideo(Main main) {
        // Switches the orientation kind between 1 and 3, and applyOrientation also sets video mode
        // 1.
        main.applyOrientation(main.orientationAngle == 1 ? 3 : 1);
    }

    static void connectDevice(Main main) {
        // The list is shown first, because scanBluetoothDevices starts a scan only while the list
        // is showing.
        main.deviceController.show();
        main.startBluetoothScan(true);
    }

    static void openPhotoGallery(Main main) {
        // An implicit view intent for images with no data, so the system picks which app opens.
        main.startActivity(new Intent(Intent.ACTION_VIEW).setType("image/*"));
    }

    /** The iv_setting handler: shows or hides the settings panel. */
    static void handleCaptureClick(Main main) {
        // A showing panel is closed. Otherwise a new panel is built each time, from the current
        // camera params and the dock controller.
        if (main.panelController != null && main.panelController.isShowing()) {
            setPanelController(main, null);
            return;
        }
        android.widget.RelativeLayout container = (android.widget.RelativeLayout) main.findViewById(R.id.settingsContainer);
        SettingsPanel panel = new SettingsPanel(main, container, new app.camera.overlay.SettingsMenuBuilder(
                main.cameraView.getCameraParams(), main.cameraManager).buildMenu(main, container, main.screenPanel));
        panel.setVisibilityListener(new MainPanelCallback(main));
        main.panelController = panel;
        panel.show();
    }

    static void showTipDialog(Main main, String title, String msg, int iconRes) {
        AlertDialog.Builder b = new AlertDialog.Builder(main).setTitle(title).setMessage(msg);
        // An iconRes of -1 means no icon.
        if (iconRes != -1) {
            b.setIcon(iconRes);
        }
        b.setPositiveButton(android.R.string.ok, null).show();
    }

    static void showAlert(Main main, String title, String msg) {
        if (!main.isFinishing()) {
            new AlertDialog.Builder(main).setTitle(title).setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
