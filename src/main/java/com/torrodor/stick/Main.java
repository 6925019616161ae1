/*
 * Builds the stick camera screen in onCreate by wiring one DockController, one face-tracking
 * CaptureController and the two stick face views around the CameraView. Every control then goes
 * through small listener classes that call back into this activity's package-level and static
 * helpers. The DockController is shared: it reports the dock link, carries the wand's packets and
 * runs the scans. onResume rescans for the stick saved under Select_Dock_Address, and onPause
 * stops the scans and releases the camera. The timer, flash and face mode are held here and pushed
 * into the views and the tracker whenever they change.
 */
package com.torrodor.stick;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AppConfig;
import app.analytics.BluetoothDeviceScanner;
import app.bluetooth.BluetoothController;
import app.bluetooth.DeviceEntry;
import app.bluetooth.DockController;
import app.device2.ProductConfig;
import app.device2.SoundPlayer;
import app.dialog.RotationController;
import app.dialog.RotationToast;
import app.gesture.GestureHandler;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galnovio.wonderfie.image.FileStorage;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.CaptureController;
import com.torrodor.camera.StickFaceSurfaceView;
import com.torrodor.camera.StickFaceView;
import com.torrodor.device.DeviceListPanel;
import com.torrodor.hohemstudiox.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stick camera screen that Connect opens for every product other than the selfie sticks and
 * the plug-in camera. It joins the camera preview, the stick face-tracking overlays, the wand's
 * packets (MainCommandListener), the in-camera device list and the settings screen.
 */
public class Main extends Activity {
    /**
     * Static, so every instance of this screen queues its photo saves on the same single thread,
     * in order.
     */
    private static final ExecutorService photoExecutor = Executors.newSingleThreadExecutor();

    CameraView cameraView;
    StickFaceView stickFaceView;
    StickFaceSurfaceView stickFaceSurface;
    DockController stickManager;
    BluetoothController currentStick;
    CaptureController faceTracker;
    DeviceListPanel stickDevice;
    BluetoothDeviceScanner bleScanner;
    RotationController rotateDialog;
    ImageLoader imageLoader = ImageLoader.getInstance();
    Handler uiHandler = new Handler();
    Handler timerHandler = new Handler();
    Runnable hideTimerTask;
    Runnable pendingRotationTask;
    /**
     * Ticks once a second from recordStartTime and re-posts itself until stopRecordingUi removes
     * it; for example, 75 000 ms elapsed shows 01:15.
     */
    Runnable timerTickTask = new Runnable() {
        public void run() {
            elapsedTime = System.currentTimeMillis() - recordStartTime;
            long s = elapsedTime / 1000;
            remoteCaptureText.setText(String.format("%02d:%02d", s / 60, s % 60));
            timerHandler.postDelayed(this, 1000L);
        }
    };
    ImageView photoThumbButton;
    View flashButton, bluetoothButton, faceTrackingButton, timerButton;
    TextView remoteCaptureText;
    ViewGroup alertBar, controlBar;
    /** The face-mode buttons of the alert bar, put back when a click has emptied it. */
    final List<View> faceModeButtons = new ArrayList<>();
    View floatContainer;
    DisplayMetrics displayMetrics;
    /** 1 photo, 2 video. */
    int captureMode = 1;
    int flashMode = 1; // the camera's own mode (CameraView opens the camera in 1, auto)
    int timerSeconds;
    int uiRotation;
    /**
     * The countdown choices in seconds; updateTimerIcon also uses timerSeconds as the timer icon's
     * drawable level.
     */
    List<Integer> timerOptions = new ArrayList<>(Arrays.asList(0, 3, 5, 10));
    long recordStartTime, elapsedTime, lastScanTime;
    /**
     * The minimum gap between two auto-connect attempts in startLeScanIfNeeded.
     */
    long scanIntervalMs = 1000L;
    boolean pendingFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.allproj_stick_main);
        // The camera screens' folders, as the shutter camera sets them
        app.device2.DirectoryConfig.initDirectories(this, "", FileStorage.cameraVideoDir(), FileStorage.videoDir(false),
                FileStorage.cameraDir(), FileStorage.internalFilesDir() + "ImageIcon",
                FileStorage.internalFilesDir() + "Capture", FileStorage.cameraDir());
        displayMetrics = getResources().getDisplayMetrics();
        // The countdown is kept across restarts under TimerSecNew and is 0 when nothing was
        // stored.
        timerSeconds = getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("TimerSecNew", 0);
        cameraView = (CameraView) findViewById(R.id.cameraView);
        stickFaceView = (StickFaceView) findViewById(R.id.stickFaceView);
        stickFaceSurface = (StickFaceSurfaceView) findViewById(R.id.stickFaceSurface);
        remoteCaptureText = (TextView) findViewById(R.id.tv_remote_capture);
        alertBar = (ViewGroup) findViewById(R.id.ll_alert_bar);
        controlBar = (ViewGroup) findViewById(R.id.ll_controls);
        floatContainer = findViewById(R.id.fl_float);
        flashButton = findViewById(R.id.iv_flashLight);
        photoThumbButton = (ImageView) findViewById(R.id.iv_photo_thumb);
        bluetoothButton = findViewById(R.id.iv_bt);
        faceTrackingButton = findViewById(R.id.iv_face_tracking);
        timerButton = findViewById(R.id.iv_timer);

        stickManager = new DockController(this);
        stickManager.initBluetooth();
        currentStick = stickManager.getDockConnection();
        // The same DockController feeds wand packets and dock state to this screen; onDestroy
        // clears the state listener again.
        stickManager.setWandPacketListener(new MainCommandListener(this));
        stickManager.setDockStateListener(new ConnectionCallback(this));

        // The tracker gets the dock controller and both face views, then is handed back to
        // cameraView.
        faceTracker = new CaptureController(stickManager, cameraView, stickFaceView, stickFaceSurface);
        faceTracker.setListener(new ModeCallback(this));
        cameraView.setCaptureController(faceTracker);
        stickFaceView.setCameraView(cameraView);
        stickFaceView.setController(stickManager);
        SoundPlayer sounds = new SoundPlayer(this);
        // Both sound ids load the same shutter clip.
        sounds.loadSound(1, R.raw.gw_shutter);
        sounds.loadSound(2, R.raw.gw_shutter);
        cameraView.setSoundPlayer(sounds);
        // This app.capture controller, not the face-tracking CaptureController above, receives
        // both face views' shutter and countdown events.
        app.capture.CaptureController shutter = new app.capture.CaptureController(this, sounds, cameraView);
        stickFaceView.setListener(shutter);
        stickFaceView.setCountdownText(remoteCaptureText);
        stickFaceView.setCallback(new MainCameraStateListener(this));
        stickFaceSurface.setCameraView(cameraView);
        stickFaceSurface.setController(stickManager);
        stickFaceSurface.setCountListener(shutter);
        stickFaceSurface.setCountText(remoteCaptureText);
        stickFaceSurface.setStickListener(new MainCameraStateObserver(this));

        cameraView.setCaptureListener(new PhotoCallback(this));
        cameraView.setFaceListener(new FaceListener(this));
        cameraView.setFaceStateListener(new FaceDetectionCallback(this));
        cameraView.setDetectionListener(new MainFocusListener(this));
        cameraView.setPreviewSizeListener(new MainPreviewResizer(this));

        // Each of the three listener groups dispatches on the clicked view's id.
        View.OnClickListener controls = new ControlClickListener(this);
        for (int id : new int[]{R.id.iv_timer, R.id.iv_switch_camera, R.id.iv_flashLight, R.id.iv_bt, R.id.iv_volume, R.id.iv_setting, R.id.gw_iv_float}) {
            findViewById(id).setOnClickListener(controls);
        }
        View.OnClickListener clicks = new MainClickListener(this);
        for (int id : new int[]{R.id.iv_face_tracking, R.id.iv_camera_capture, R.id.iv_photo, R.id.iv_photo_thumb, R.id.iv_video}) {
            findViewById(id).setOnClickListener(clicks);
        }
        View.OnClickListener modes = new ModeClickListener(this);
        for (int id : new int[]{R.id.iv_single, R.id.iv_double, R.id.iv_multi, R.id.iv_movenotake}) {
            findViewById(id).setOnClickListener(modes);
            // Kept in a list so that showAlertBar can re-add them once the bar has no children.
            faceModeButtons.add(findViewById(id));
        }
        findViewById(R.id.iv_face_single).setOnClickListener(new MainSelectClickListener(this));
        GestureHandler gestures = new GestureHandler();
        gestures.setCallback(new MainGestureHandler(this));
        final GestureDetector detector = new GestureDetector(this, gestures);
        // Every touch on the root goes to the gesture detector, and its return value decides
        // whether the touch counts as consumed.
        findViewById(R.id.rl_main).setOnTouchListener((v, e) -> detector.onTouchEvent(e));
        updateTimerIcon();
        refreshBluetoothIcon();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.openCameraIfPermitted();
        // The sound flag is read again on each resume and defaults to on when never stored.
        volumeOn = getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("VolumeKey", true);
        findViewById(R.id.iv_volume).setSelected(volumeOn);
        // false: no scan starts while a recording runs.
        startLeScanIfNeeded(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A running recording is ended before the camera is released, so its timer and capture
        // button are reset too.
        if (cameraView.recorderRunning) {
            stopRecordingUi();
        }
        stopLeScan();
        stopDeviceScans(this);
        cameraView.releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The state listener is cleared before the connections stop, so that shutdown reports
        // nothing to this closing activity.
        stickManager.setDockStateListener(null);
        // null removes every pending callback and message, including the 3 s alert-bar hide and
        // the timer tick.
        uiHandler.removeCallbacksAndMessages(null);
        timerHandler.removeCallbacksAndMessages(null);
        // The camera screen's links end with it, as the other camera screens end theirs, so the
        // next model's Connect finds no link still up.
        stickManager.stopConnections();
    }

    boolean volumeOn = true;

    final void logDebug(String msg) {
        Log.d("stick.Main", msg);
    }

    final void showStatus(String status) {
        logDebug(status);
    }

    final void refreshBluetoothIcon() {
        bluetoothButton.setSelected(stickManager.isDockConnected());
    }

    /**
     * While the stick is not connected, scans for the stick picked last and connects it when heard
     * (during a recording only when forced).
     */
    final void startLeScanIfNeeded(boolean force) {
        refreshBluetoothIcon();
        // Empty when no stick was ever picked, which makes the method return below.
        final String saved = getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getString("Select_Dock_Address", "");
        // Also returns when finishing, already connected or Bluetooth is not ready. Because &&
        // binds tighter than ||, the last clause reads (!force && recording), so only a forced
        // call scans during a recording.
        if (isFinishing() || saved.isEmpty() || stickManager.isDockConnected() || !stickManager.isBluetoothReady()
                || !force && cameraView.recorderRunning) {
            return;
        }
        stickManager.startScan(new DockController.ScanListener() {
            public void onDevicesUpdated(List<DeviceEntry> docks, List<DeviceEntry> remotes) {
                for (final DeviceEntry entry : docks) {
                    // The interval check keeps repeated scan results for the same stick from
                    // starting overlapping connects: with 1000 ms, two results 300 ms apart give
                    // one attempt.
                    if (entry.getAddress().equals(saved) && !stickManager.isDockConnected()
                            && System.currentTimeMillis() - lastScanTime > scanIntervalMs) {
                        lastScanTime = System.currentTimeMillis();
                        // Posted to the UI thread, where the scan is stopped before the connect
                        // starts.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                stopLeScan();
                                stickManager.connectDock(entry, null);
                            }
                        });
                        // Only the first match is used; later entries in the same batch are
                        // skipped.
                        return;
                    }
                }
            }

            public void onScanStateChanged(boolean scanning) {
            }

            public void onScanStarted() {
            }
        });
    }

    final void stopLeScan() {
        stickManager.stopScan();
    }

    /** Lists the sticks around in the device panel while it is showing. */
    final void startDeviceDiscovery() {
        // Nothing is scanned while the panel is hidden; openStickDevice shows the panel before
        // calling here.
        if (stickDevice == null || !stickDevice.isShowing()) {
            return;
        }
        // Created once, for the product chosen at that time, and reused when the panel opens
        // again.
        if (bleScanner == null) {
            bleScanner = new BluetoothDeviceScanner(this, ProductConfig.getChoiceProduct(this));
            bleScanner.setListener(new BluetoothDeviceScanner.ScanListener() {
                public void onScanReady() {
                }

                public void onDevicesUpdated(Map<String, BluetoothDevice> docks, Map<String, BluetoothDevice> remotes) {
                    if (stickDevice != null) {
                        stickDevice.updateDevices(docks, remotes);
                    }
                }

                public void onScanUnavailable(boolean hasLE, boolean hasAdapter, boolean isEnable) {
                }
            });
        }
        bleScanner.startScan();
        stickDevice.startLoading();
    }

    static void stopDeviceScans(Main main) {
        if (main.bleScanner != null) {
            main.bleScanner.stopScan();
        }
        // The empty view is refreshed only on a showing panel, to reflect the stopped scan.
        if (main.stickDevice != null && main.stickDevice.isShowing()) {
            main.stickDevice.updateEmptyView();
        }
    }

    static void openStickDevice(Main main) {
        if (main.stickDevice == null) {
            // Built on first use and kept for later openings.
            main.stickDevice = new DeviceListPanel(main, (ViewGroup) main.findViewById(R.id.rl_device), main.stickManager);
            main.stickDevice.setListener(new DeviceListener(main));
        }
        main.stickDevice.show();
        // Turned to the current UI rotation each time it opens.
        main.stickDevice.setRotateAngle(main.uiRotation);
        main.startDeviceDiscovery();
    }

    final void enableButtons() {
        setButtonsEnabled(true);
    }

    final void disableButtons() {
        setButtonsEnabled(false);
    }

    private void setButtonsEnabled(boolean enabled) {
        // Only direct children of controlBar are enabled or disabled.
        for (int i = 0; i < controlBar.getChildCount(); i++) {
            controlBar.getChildAt(i).setEnabled(enabled);
        }
    }

    /** Face tracking is on while its button is selected. */
    final boolean isRecordingActive() {
        return faceTrackingButton.isSelected();
    }

    final void resetFaceViews() {
        stickFaceView.reset();
        stickFaceSurface.reset();
        faceTracker.disarmAll();
    }

    final void clearFaceUi() {
        resetFaceViews();
        clearAlertSelections(this);
        alertBar.setVisibility(View.GONE);
        faceTrackingButton.setSelected(false);
    }

    /** Stops face tracking during a recording. */
    final void resetFaceState() {
        clearFaceUi();
        // Beyond what clearFaceUi resets, the tracker itself is reset as well.
        faceTracker.reset();
    }

    /** Starts single-face tracking during a recording. */
    static void startRecordingFace(Main main) {
        enableFaceTracking(main);
        main.faceTracker.stopSingleShot();
    }

    static void enableFaceTracking(Main main) {
        main.faceTrackingButton.setSelected(true);
        main.stickFaceView.setActive(true);
        main.stickFaceSurface.setDetecting(true);
    }

    /** Opens or closes the face-mode bar; closing it ends face tracking. */
    static void toggleFaceTrackingPanel(Main main) {
        // The bar's visibility picks the direction: a visible bar closes and ends tracking, while
        // a hidden one opens and turns tracking on.
        if (main.alertBar.getVisibility() == View.VISIBLE) {
            main.clearFaceUi();
        } else {
            main.showAlertBar();
            main.alertBar.setTag("FaceTracking");
            enableFaceTracking(main);
            highlightButton(main, main.faceTrackingButton);
        }
    }

    static void toggleFaceSingle(Main main) {
        View single = main.findViewById(R.id.iv_face_single);
        single.setSelected(!single.isSelected());
        // Selected gives mode 1 (single) and unselected gives mode 3 (multi), the same numbers
        // that setAlertItemSelected uses.
        main.stickFaceView.setMode(single.isSelected() ? 1 : 3);
        main.stickFaceSurface.setMode(single.isSelected() ? 1 : 3);
    }

    final void showAlertBar() {
        // Buttons are re-added only when the bar has no children, so showing it twice adds no
        // duplicates.
        if (alertBar.getChildCount() == 0) {
            for (View button : faceModeButtons) {
                alertBar.addView(button);
            }
        }
        alertBar.setVisibility(View.VISIBLE);
    }

    /** Shows the face-mode bar for 3 s. */
    final void showAlertBarTimed() {
        showAlertBar();
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                // After 3 s the bar hides only if face tracking was not switched on in the
                // meantime.
                if (!faceTrackingButton.isSelected()) {
                    alertBar.setVisibility(View.GONE);
                }
            }
        }, 3000L);
    }

    static void highlightButton(Main main, View button) {
        button.setSelected(true);
    }

    static void clearAlertSelections(Main main) {
        for (int i = 0; i < main.alertBar.getChildCount(); i++) {
            main.alertBar.getChildAt(i).setSelected(false);
        }
    }

    /**
     * Marks the bar's button for face mode 501-504 and gives the face views that mode (1 single, 2
     * couple, 3 multi, 4 tracking only), or none when it ends.
     */
    static void setAlertItemSelected(Main main, int mode, boolean selected) {
        // Modes map to bar children by their offset from CAMERA_COMMAND_SHOT: with 501 as the
        // first mode, 503 is index 2 and the views get mode 3. Out-of-range modes change nothing.
        int index = mode - CaptureController.CAMERA_COMMAND_SHOT;
        if (index >= 0 && index < main.alertBar.getChildCount()) {
            main.alertBar.getChildAt(index).setSelected(selected);
            main.stickFaceView.setMode(selected ? index + 1 : -1);
            main.stickFaceSurface.setMode(selected ? index + 1 : -1);
        }
    }

    /** Shows a face mode's name and hint; RotationToast carries text only, so the icon is not shown. */
    final void showFaceHint(String title, String message, int icon) {
        // The title and message are joined over two lines and shown at the current UI rotation.
        RotationToast.show(this, title + "\n" + message, Toast.LENGTH_SHORT, uiRotation);
    }

    /** Runs the face-mode change once the dock link is up; otherwise asks for the stick. */
    final void runWithStickRotation(Runnable task) {
        if (stickManager.isDockConnected()) {
            task.run();
        } else {
            // The task waits in pendingRotationTask while the device panel opens for a stick to be
            // picked.
            pendingRotationTask = task;
            openStickDevice(this);
        }
    }

    static void clearPendingRotation(Main main, Runnable next) {
        // Replaces the waiting task with next, which may be null.
        main.pendingRotationTask = next;
    }

    static void clearPendingTask(Main main, RotationController next) {
        // An open dialog is dismissed before it is replaced, so at most one is held.
        if (main.rotateDialog != null) {
            main.rotateDialog.dismiss();
        }
        main.rotateDialog = next;
    }

    /** Offers the software face tracker when the camera finds no faces itself. */
    static void showRotateDialog(Main main) {
        // Shown only while no dialog is held, so repeated calls open one dialog; clearPendingTask
        // lets a new one be shown.
        if (main.rotateDialog == null) {
            main.rotateDialog = new RotationController(main, R.layout.custom_rotate_dialog);
            main.rotateDialog.setRotation(main.uiRotation);
            main.rotateDialog.show(main.getString(R.string.gw_face_mode), main.getString(R.string.gw_face_mode_software),
                    main.getString(android.R.string.ok), new StartCaptureRunnable(main),
                    main.getString(android.R.string.cancel), new ResetRunnable(main));
        }
    }

    final void switchToSurfaceFace() {
        stickFaceView.setVisibility(View.GONE);
        stickFaceSurface.setVisibility(View.VISIBLE);
        cameraView.startFaceDetectionPreview();
    }

    static void switchToStickFaceView(Main main) {
        main.stickFaceSurface.setVisibility(View.GONE);
        main.stickFaceView.setVisibility(View.VISIBLE);
    }

    static boolean isCameraVertical(Main main) {
        return main.cameraView.getCameraFacing() == 1;
    }

    /** Wand zoom in: a click steps, a held button creeps. */
    static void setCameraMode(Main main, boolean click) {
        main.cameraView.zoomIn(click);
    }

    static void setCameraFeature(Main main, boolean click) {
        main.cameraView.zoomOut(click);
    }

    static void resetCameraView(Main main) {
        // The face overlays are reset before the switch, so nothing tracked on the old camera
        // stays on screen.
        main.resetFaceViews();
        main.cameraView.switchCamera();
    }

    static void cycleFlashMode(Main main) {
        // Cycles 1, 2, 3 and back to 1: with flashMode 3, 3 % 3 + 1 gives 1. The same number
        // becomes the button background's level.
        main.flashMode = main.flashMode % 3 + 1;
        main.cameraView.setFlashMode(main.flashMode);
        main.flashButton.getBackground().setLevel(main.flashMode);
        main.uiHandler.post(new MainStatusReporter(main));
    }

    static void toggleVolumeSound(Main main) {
        main.volumeOn = !main.volumeOn;
        main.findViewById(R.id.iv_volume).setSelected(main.volumeOn);
        // Stored under VolumeKey, which onResume reads back.
        main.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("VolumeKey", main.volumeOn).apply();
    }

    static void openRotateSetting(Main main) {
        // The dock's settings page named by config Gw/gimbalSettingActivityClassName takes the entry when
        // set; it gets the camera's parameters for its camera row, as that page reads them.
        String page = AppConfig.getInstance().getGimbalSettingActivityClassName();
        if (!android.text.TextUtils.isEmpty(page)) {
            // Request code 100 returns the page's result to this activity's onActivityResult.
            main.startActivityForResult(new Intent().setClassName(main, page)
                    .putExtra(com.torrodor.camera.CameraParams.class.getCanonicalName(),
                            main.cameraView.camera == null ? null : main.cameraView.getCameraParams()), 100); // no parameters without a camera
            return;
        }
        // Without a configured page, the app's own Setting screen opens.
        main.startActivity(new Intent(main, Setting.class));
    }

    static void openHelpPage(Main main) {
        Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Started only when some activity can handle the intent, so a device without a gallery app
        // does not throw ActivityNotFoundException.
        if (intent.resolveActivity(main.getPackageManager()) != null) {
            main.startActivity(intent);
        }
    }

    static void postOnUiThread(Main main) {
        main.runOnUiThread(new TimerCycleTask(main));
    }

    final void updateTimerIcon() {
        // The seconds double as the background's drawable level, so 10 s gives level 10; the
        // tracker's countdown is set to match.
        timerButton.getBackground().setLevel(timerSeconds);
        faceTracker.setCountdownSetting(timerSeconds);
    }

    static void applyTextStyle(Main main, TextView text, int remaining) {
        // Fully shown while time remains and transparent once it reaches zero.
        text.setAlpha(remaining > 0 ? 1f : 0f);
    }

    /** The shutter flash over the preview. */
    static void fadeOutView(Main main) {
        View flash = main.findViewById(R.id.view_flash);
        // Starts opaque and fades to clear over 300 ms.
        flash.setAlpha(1f);
        flash.animate().alpha(0f).setDuration(300L).start();
    }

    /** Takes a picture through the capture countdown. */
    static void registerFaceListener(Main main, int shots) {
        // The countdown setting is refreshed first, so a timer changed since the last shot applies
        // to this one.
        main.faceTracker.setCountdownSetting(main.timerSeconds);
        main.faceTracker.startCountdown(new CaptureCallback(main));
    }

    static void processFrameAsync(Main main, byte[] data, boolean showPreview) {
        // The single-thread executor keeps the saves in arrival order, off the caller's thread.
        photoExecutor.execute(new SavePhotoTask(main, data, showPreview));
    }

    static void saveVideoThumbnail(Main main, String path, String cameraName, long elapsed) {
        // Only the view update is posted to the UI thread; a null thumbnail leaves the button
        // unchanged.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumb != null) {
            main.runOnUiThread(new SetBitmapRunnable(main, thumb));
        }
    }

    static void toggleCaptureMode(Main main) {
        main.captureMode = main.captureMode == 1 ? 2 : 1;
        // After each toggle, exactly one of the two mode buttons is selected.
        main.findViewById(R.id.iv_photo).setSelected(main.captureMode == 1);
        main.findViewById(R.id.iv_video).setSelected(main.captureMode == 2);
    }

    /** Starts a recording from the capture button or the wand. */
    static void runFaceRotation(Main main) {
        // When called on the UI thread, the startup task runs at once and the posted task runs
        // after it on the same looper.
        main.runOnUiThread(new MainStartupTask(main));
        main.uiHandler.post(new MainDelayedStartTask(main));
    }

    static void enterRecordingUi(Main main) {
        main.findViewById(R.id.iv_camera_capture).setSelected(true);
    }

    static void showRecordingTimer(Main main) {
        // Reset to 00:00 before the first tick arrives.
        main.remoteCaptureText.setText("00:00");
        main.remoteCaptureText.setAlpha(1f);
        main.remoteCaptureText.setVisibility(View.VISIBLE);
    }

    final void stopRecordingUi() {
        // The tick is removed first, so the hidden text is not updated again.
        timerHandler.removeCallbacks(timerTickTask);
        cameraView.pauseRecording();
        remoteCaptureText.setVisibility(View.GONE);
        findViewById(R.id.iv_camera_capture).setSelected(false);
    }

    static void exitManualMode(Main main) {
        main.faceTracker.enterIdle();
    }

    final void hideViewForLayout(View view) {
        // INVISIBLE rather than GONE, so the view keeps its place in the layout.
        view.setVisibility(View.INVISIBLE);
    }
}
