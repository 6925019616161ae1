package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.bluetooth.DeviceEntry;
import app.bluetooth.DockController;
import app.bluetooth.host.FakeBleDevice;
import app.bluetooth.host.FakeGattShadow;
import app.device2.DirectoryConfig;

import com.torrodor.camera.host.CanvasSurfaceShadow;
import com.torrodor.camera.host.FakeCameraShadow;
import com.torrodor.camera.host.OpenCvNatives;
import com.torrodor.camera.host.ShadowFaceDetect;
import com.torrodor.camera.host.ShadowMediaEncoder;
import com.torrodor.camera.host.ShadowNativeLibraryLoader;
import com.torrodor.camera.host.ShadowStitcher;
import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.AppSettings;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The selfie-stick camera screen over the fake camera, dock and remote. */
@RunWith(RobolectricTestRunner.class)
// Names in order: a remote paired after the way-point sequence has run does not answer its init
// in this host (see the report), so that test runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = {FakeCameraShadow.class, ShadowFaceDetect.class, ShadowMediaEncoder.class,
        ShadowNativeLibraryLoader.class, CanvasSurfaceShadow.class, FakeGattShadow.class, ShadowStitcher.class})
public class MainScreenTest {
    private static int pairs;
    private FakeBleDevice dockDevice;
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The recording profiles the settings panel lists (qualities 0, 4 to 8: 480p to 2160p)
        int[][] profiles = {{0, 640, 480}, {4, 720, 480}, {5, 1280, 720}, {6, 1920, 1080}, {8, 3840, 2160}};
        for (int[] p : profiles) {
            ShadowCamcorderProfile.addProfile(0, p[0], ShadowCamcorderProfile.createProfile(
                    0, p[0], 2, 2, 8000000, 30, p[1], p[2], 3, 96000, 44100, 1));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity connect = Robolectric.buildActivity(Activity.class).setup().get();
        DirectoryConfig.initialized = false; // the screen sets up its folders on this test's storage
        // Connect's part: the dock link is up before the camera screen opens
        // Each test pairs devices of its own addresses
        dockDevice = FakeBleDevice.install("FieBot-Dock", String.format("00:11:22:33:45:%02X", ++pairs));
        DockController dock = new DockController(connect);
        assertTrue(dock.initBluetooth());
        final List<Integer> events = new CopyOnWriteArrayList<>();
        dock.setDockPacketListener(recorder(events));
        dock.connectDock(entry(dockDevice, "1"), null);
        waitFor(() -> events.contains(260));

        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        main.cameraView.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        idle(100);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static DeviceEntry entry(FakeBleDevice fake, String type) {
        DeviceEntry entry = new DeviceEntry();
        entry.setAddress(fake.address);
        entry.setType(type);
        return entry;
    }

    private static DockController.PacketListener recorder(final List<Integer> events) {
        return new DockController.PacketListener() {
            public boolean isPacketHandled(byte[] data) {
                return false;
            }

            public void onPacket(int event, byte[] data) {
                events.add(event);
            }
        };
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (60 s of real time at most: CI is slower). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs what is due on the main looper, without moving its clock, until the condition holds (60 s
     * of real time at most): for steps that a background thread drives, so that the screen's own
     * timed tasks do not come in between, however slow that thread is on the machine.
     */
    private static void waitWithoutClock(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int photos() {
        File[] files = new File(DirectoryConfig.imageDir).listFiles((dir, name) -> name.startsWith("IMG_"));
        return files == null ? 0 : files.length;
    }

    @Test
    public void onScreenDockAndRemoteShuttersEachTakeAPhoto() throws Exception {
        assertTrue(shadowOf(main.cameraView.camera).isPreviewing());
        assertTrue(main.isDeviceConnected());

        main.findViewById(R.id.iv_camera_capture).performClick();
        waitFor(() -> photos() == 1);

        dockDevice.press(0x53);
        waitFor(() -> photos() == 2);

        // The remote pairs while the screen is open; its shutter runs the remote countdown
        FakeBleDevice remoteDevice = FakeBleDevice.install("FieBot-Rmt", String.format("00:11:22:33:46:%02X", pairs));
        main.cameraManager.connectRemote(entry(remoteDevice, "2"), null);
        waitFor(() -> remoteDevice.wrote(0x05, 0xAF, 0x3F, 0, 0, 0));
        remoteDevice.press(0x53);
        waitFor(() -> photos() == 3);
    }

    @Test
    public void videoStartsAndStopsWithTheClockRunning() throws Exception {
        // 1 GB free on the phone's storage, above the 100 MB that recording keeps free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        main.findViewById(R.id.iv_smart_video_normal).performClick();
        main.findViewById(R.id.iv_camera_capture).performClick();
        assertTrue(main.cameraView.recorderRunning);
        idle(600);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 3; i++) {
            shadowOf(main.cameraView.camera).invokePreviewCallback(frame);
        }
        idle(1500);
        assertEquals("00:02", main.durationText.getText().toString());
        main.findViewById(R.id.iv_camera_capture).performClick();
        assertFalse(main.isRecording);
        File[] videos = new File(DirectoryConfig.videoDir).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 3 * frame.length);
    }

    /** Taps the add button; once the gimbal has told its pose, the camera delivers a frame. */
    private void addWayPoint() throws InterruptedException {
        int before = main.captureQueue.size();
        main.addItemView.performClick();
        waitFor(() -> !main.awaitingFirstReply && !main.awaitingSecondReply);
        idle(50);
        Camera.Size size = main.cameraView.camera.getParameters().getPreviewSize();
        shadowOf(main.cameraView.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        waitFor(() -> main.captureQueue.size() == before + 1);
    }

    @Test
    public void wayPointsAreStoredFromTheGimbalAndDrivenInTurn() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        main.findViewById(R.id.iv_smart_video_move).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMoveFast).getVisibility());
        dockDevice.pan = 300;
        dockDevice.tilt = 5;
        addWayPoint();
        dockDevice.pan = 20;
        dockDevice.tilt = 10;
        addWayPoint();
        assertEquals(2, main.captureQueue.size());
        assertEquals(300, main.captureQueue.get(0).pan);
        assertEquals(10, main.captureQueue.get(1).tilt);

        dockDevice.written.clear();
        main.findViewById(R.id.tvMoveFastStart).performClick();
        main.moveFastPopup.getContentView().findViewById(R.id.btnStart).performClick();
        // the sequencer's thread drives the dock; the dock's answers come at once
        waitWithoutClock(() -> main.photoSequence == null);
        // Recording starts at the first point; pan and tilt go to (300, 5), then (20, 10), then stop
        assertTrue(main.isRecording);
        int[][] moves = {{0x63, 1, 44}, {0x64, 0, 5}, {0x63, 0, 20}, {0x64, 0, 10}, {0x06, 0, 0}};
        // the sequencer's thread sends the stop after it has posted the last point to the screen
        waitWithoutClock(() -> dockDevice.written.size() >= moves.length);
        assertEquals(moves.length, dockDevice.written.size());
        for (int i = 0; i < moves.length; i++) {
            byte[] b = dockDevice.written.get(i);
            assertEquals(moves[i][0], b[2] & 0xFF);
            assertEquals(moves[i][1] << 8 | moves[i][2], (b[3] & 0xFF) << 8 | (b[4] & 0xFF));
        }
        main.findViewById(R.id.iv_camera_capture).performClick();
        assertFalse(main.isRecording);
    }

    @Test
    public void faceTrackingOnATestFrameSteersTheDock() throws Exception {
        main.findViewById(R.id.iv_camera).performClick();
        assertTrue(main.isTracking());
        idle(100);
        dockDevice.written.clear();
        shadowOf(main.cameraView.camera).invokePreviewCallback(com.torrodor.camera.host.OpenCvNatives.nv21Frame());
        // The face right of centre in the test frame: a pan step towards it (code 40, back camera)
        waitFor(() -> dockDevice.wrote(0x05, 0xAF, 40, 1, 0, 1));
        main.findViewById(R.id.iv_camera).performClick();
        assertFalse(main.isTracking());
    }

    @Test
    public void dockIspRequestRunsTheUpdateToTheEnd() throws Exception {
        dockDevice.press(0x90);
        idle(50);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(com.torrodor.ui.R.string.ispRestartMsg),
                shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String done = main.getString(com.torrodor.ui.R.string.ispUpdateSuccess);
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != prompt && done.equals(String.valueOf(shadowOf(latest).getMessage()));
        });
        assertTrue(dockDevice.wrote(0x05, 0xAF, 0x0A, 0, 0, 0));
        // closed with the dock's firmware byte (its version answer to this screen), the bar at its end
        assertTrue(dockDevice.wrote(0x05, 0xAF, 0x9F, 0, 0xFD, 0));
        android.app.ProgressDialog bar = (android.app.ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof android.app.ProgressDialog).findFirst().get();
        assertEquals(bar.getMax(), bar.getProgress());
    }

    @Test
    public void settingsPanelSwitchChangesTheStoredSetting() throws Exception {
        boolean before = AppSettings.isShutterSound(main);
        main.findViewById(R.id.iv_setting).performClick();
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.ll_content);
        assertEquals(View.VISIBLE, main.findViewById(R.id.settingsContainer).getVisibility());
        CompoundButton mute = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView title = row.findViewById(android.R.id.text1);
            if (title != null && main.getString(R.string.Mute_Sound).equals(title.getText().toString())) {
                mute = row.findViewById(android.R.id.checkbox);
            }
        }
        mute.setChecked(!mute.isChecked());
        assertNotEquals(before, AppSettings.isShutterSound(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void settingsPanelSwitchDraggedToOnStaysOn() throws Exception {
        main.findViewById(R.id.iv_setting).performClick();
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.ll_content);
        CompoundButton mute = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(android.R.id.text1);
            if (title != null && main.getString(R.string.Mute_Sound).equals(title.getText().toString())) {
                mute = rows.getChildAt(i).findViewById(android.R.id.checkbox);
            }
        }
        mute.setChecked(false);
        boolean off = AppSettings.isShutterSound(main);
        // the thumb is dragged from the off end past the on end and let go there
        long t = SystemClock.uptimeMillis();
        mute.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        mute.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 200, 0, 0));
        mute.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 200, 0, 0));
        CompoundButton dragged = mute;
        waitFor(dragged::isChecked);
        assertNotEquals(off, AppSettings.isShutterSound(main));
    }

    @Test
    public void dockVideoKeyRecordsAVideoAndStopsIt() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        dockDevice.press(0x54, 0);
        waitFor(() -> main.isRecording);
        idle(600);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        shadowOf(main.cameraView.camera).invokePreviewCallback(frame);
        dockDevice.press(0x54, 0);
        waitFor(() -> !main.isRecording);
        assertEquals(0, photos());
        assertEquals(1, new File(DirectoryConfig.videoDir).listFiles((dir, name) -> name.endsWith(".mp4")).length);
    }

    @Test
    public void flashAndExposureReachTheCamera() {
        // the camera opens in auto: the first tap already changes it
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, main.cameraView.camera.getParameters().getFlashMode());
        main.findViewById(R.id.iv_flashLight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, main.cameraView.camera.getParameters().getFlashMode());
        main.findViewById(R.id.iv_flashLight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, main.cameraView.camera.getParameters().getFlashMode());
        // The settings panel's EV row stores +1 EV and tells the screen (steps of 0.5 EV)
        AppSettings.setExposureValue(main, 1);
        main.screenPanel.onExposureChanged();
        assertEquals(2, main.cameraView.camera.getParameters().getExposureCompensation());
    }

    @Test
    public void cameraWithoutFaceDetectionAsksOnceForSoftwareTracking() {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog(); // the camera's start asked
        assertEquals(main.getString(R.string.gw_face_mode_software_ask), shadowOf(ask).getMessage().toString());
        main.cameraView.startFaceDetectionIfSupported(); // as a recording or a live starts: no second ask
        assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertTrue(com.torrodor.camera.CameraView.isFaceTrackingEnabled(main));
    }

    @Test
    public void presetSavedAtOnePoseBringsTheDockBackToIt() throws Exception {
        dockDevice.pan = 120;
        dockDevice.tilt = 30;
        dockDevice.press(0x5E, 1, 0);
        waitFor(() -> main.getSharedPreferences("TorroDor", 0).contains("Preset1"));
        dockDevice.pan = 0;
        dockDevice.tilt = 0;
        dockDevice.press(0x5E, 1, 1);
        waitFor(() -> dockDevice.pan == 120 && dockDevice.tilt == 30);
    }

    @Test
    public void deviceListShowsDockAndRemoteAndClosingItKeepsTheLinks() throws Exception {
        app.device2.ProductConfig.setChoiceProduct(main, "Fiebot"); // a model with a remote
        FakeBleDevice remoteDevice = FakeBleDevice.install("FieBot-Rmt", String.format("00:11:22:33:47:%02X", pairs));
        main.findViewById(R.id.iv_connect_ble).performClick();
        android.widget.ListView list = (android.widget.ListView) main.findViewById(android.R.id.list);
        waitFor(() -> {
            dockDevice.advertise();
            remoteDevice.advertise();
            return list.getAdapter().getCount() == 4; // dock title, dock, remote title, remote
        });
        list.getAdapter().getView(3, null, list).performClick();
        waitFor(() -> remoteDevice.wrote(0x05, 0xAF, 0x3F, 0, 0, 0));
        main.findViewById(R.id.deviceListContainer).findViewById(R.id.iv_close).performClick();
        assertTrue(main.cameraManager.isDockConnected());
        remoteDevice.press(0x53);
        waitFor(() -> photos() == 1);
        dockDevice.press(0x53);
        waitFor(() -> photos() == 2);
    }

    private static int panoramas() {
        File[] files = new File(DirectoryConfig.panoramaDir).listFiles((dir, name) -> name.startsWith("PANO_"));
        return files == null ? 0 : files.length;
    }

    /** Whether a panorama stitcher thread (com.torrodor.panorama.StitchTask) still runs. */
    private static boolean stitching() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("com.torrodor.panorama.")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void inCameraPanoramaSavesOneWideJpegAndRunsAgain() throws Exception {
        dockDevice.press(0x5F, 2); // 180 degrees
        for (int run = 1; run <= 2; run++) {
            final int runs = run;
            dockDevice.press(0x0E);
            waitFor(() -> panoramas() == runs && !main.panoramaButton.isSelected());
            // the stitcher's thread restores the camera and ends the run last: the next run (and the
            // test's end) come after it
            waitFor(() -> !stitching());
        }
        File pano = new File(DirectoryConfig.panoramaDir).listFiles((dir, name) -> name.startsWith("PANO_"))[0];
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(pano.getPath(), size);
        assertEquals(480, size.outHeight);
        assertTrue(size.outWidth >= 5 * 640); // one frame per shot, side by side
    }

    @Test
    public void manualSwitchInTheSettingsPanelShowsTheManualPanel() {
        java.util.Properties gw = com.galnovio.wonderfie.image.ConfigManager.getInstance().getSection("Gw");
        gw.setProperty("isManualEnable", "true"); // a product whose settings offer manual mode
        gw.setProperty("isManualSetting", "true");
        try {
            main.findViewById(R.id.iv_setting).performClick();
            ViewGroup rows = (ViewGroup) main.findViewById(R.id.ll_content);
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView title = rows.getChildAt(i).findViewById(android.R.id.text1);
                if (title != null && main.getString(R.string.gw_manual).equals(title.getText().toString())) {
                    ((CompoundButton) rows.getChildAt(i).findViewById(android.R.id.checkbox)).setChecked(true);
                }
            }
            ViewGroup manual = (ViewGroup) main.findViewById(R.id.manualContainer);
            assertEquals(1, manual.getChildCount());
            assertEquals(View.VISIBLE, manual.getChildAt(0).getVisibility());
            // its open button opens it; EV +1 (steps of 0.5) reaches the camera; Manual off gives the camera its own EV
            int own = main.cameraView.camera.getParameters().getExposureCompensation();
            assertTrue(main.findViewById(R.id.iv_manual_open).isShown());
            main.findViewById(R.id.iv_manual_open).performClick();
            main.findViewById(R.id.llEv).performClick();
            ViewGroup options = (ViewGroup) main.findViewById(R.id.llSub);
            for (int i = 0; i < options.getChildCount(); i++) {
                if ("+1".equals(((TextView) options.getChildAt(i).findViewById(android.R.id.title)).getText().toString())) {
                    options.getChildAt(i).performClick();
                }
            }
            assertEquals(2, main.cameraView.camera.getParameters().getExposureCompensation());
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView title = rows.getChildAt(i).findViewById(android.R.id.text1);
                if (title != null && main.getString(R.string.gw_manual).equals(title.getText().toString())) {
                    ((CompoundButton) rows.getChildAt(i).findViewById(android.R.id.checkbox)).setChecked(false);
                }
            }
            assertEquals(own, main.cameraView.camera.getParameters().getExposureCompensation());
        } finally {
            gw.setProperty("isManualEnable", "false");
            gw.setProperty("isManualSetting", "false");
        }
    }

}
