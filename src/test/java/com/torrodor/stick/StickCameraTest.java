/*
 * Tests the stick camera screen against a fake BLE stick. setUp registers a back camera and grants
 * the camera permission. It then links the stick through a DockController on a throwaway activity
 * and waits for that link before building the screen, so every case starts with the dock connected
 * and a 640x480 preview surface. The cases press the stick's button, feed NV21 frames to the
 * camera callback or click the screen's buttons. They then check the files written, the commands
 * the stick received, the intents started and the settings saved. tearDown stops the stick
 * manager's scan and drops its link.
 */
package com.torrodor.stick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ListView;

import app.bluetooth.DeviceEntry;
import app.bluetooth.DockController;
import app.bluetooth.host.FakeBleDevice;
import app.bluetooth.host.FakeGattShadow;

import com.galnovio.wonderfie.image.FileStorage;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.host.CanvasSurfaceShadow;
import com.torrodor.camera.host.FakeCameraShadow;
import com.torrodor.camera.host.OpenCvNatives;
import com.torrodor.camera.host.ShadowFaceDetect;
import com.torrodor.camera.host.ShadowMediaEncoder;
import com.torrodor.camera.host.ShadowNativeLibraryLoader;
import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.AppSettings;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The stick camera screen with the fake stick: preview, the wand's shutter, face tracking, settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeCameraShadow.class, ShadowFaceDetect.class, ShadowMediaEncoder.class,
        ShadowNativeLibraryLoader.class, CanvasSurfaceShadow.class, FakeGattShadow.class})
public class StickCameraTest {
    // The fake stick: press stands in for the wand's buttons, and written records what the app
    // sent over the link.
    private FakeBleDevice stick;
    private Main main;
    private org.robolectric.android.controller.ActivityController<Main> screen;

    /** Runs the main looper until the condition holds (60 s of real time at most). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 60 s of real time, advancing the main looper 50 ms and sleeping 5 ms
        // per pass. A timeout ends in the failing assertion below.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing; the camcorder profiles added later use the
        // same id 0.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.device2.DirectoryConfig.initialized = false; // the screen sets up its folders on this test's storage
        // the phone's photo library (empty): a saved photo's media scan and album reload read it
        // on their own threads, which may still run as the test ends
        app.media.host.FolderMediaStore.install(null);
        stick = FakeBleDevice.install("FieBot-Dock", "00:11:22:33:44:0C");
        // Connect's part: it links the stick it found, then opens the stick camera
        Activity connect = Robolectric.buildActivity(Activity.class).setup().get();
        // The connection is awaited before Main is built, so the screen opens with the stick
        // linked. The first case checks this through iv_bt and the closing case through
        // stickManager.
        final DockController link = new DockController(connect);
        assertTrue(link.initBluetooth());
        DeviceEntry entry = new DeviceEntry();
        entry.setAddress(stick.address);
        entry.setType("1");
        link.connectDock(entry, null);
        waitFor(link::isDockConnected);
        screen = Robolectric.buildActivity(Main.class).setup();
        main = screen.get();
        // The host's part: the preview's surface is ready
        main.cameraView.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
    }

    @After
    public void tearDown() {
        // Runs after every case, including the one whose screen has already been destroyed.
        main.stickManager.stopScan();
        main.stickManager.disconnectDock();
    }

    @Test
    public void opensWithThePreviewAndTheWandShutterTakesAPhoto() throws Exception {
        assertTrue(shadowOf(main.cameraView.camera).isPreviewing());
        assertTrue(main.findViewById(R.id.iv_bt).isSelected());
        final File photos = new File(FileStorage.cameraDir());
        stick.press(0x53);
        waitFor(() -> {
            File[] shots = photos.listFiles((dir, name) -> name.startsWith("fiebot_"));
            // Exactly one shot of non-zero length is required, so a duplicate or empty photo keeps
            // the wait failing.
            return shots != null && shots.length == 1 && shots[0].length() > 0;
        });
        // The settings entry opens the dock's settings page that config names, with the camera's parameters
        for (int quality : new int[] {0, 4, 5}) {
            // Registers camcorder profiles for qualities 0, 4 and 5 on camera 0 before the
            // settings click. Each is 640x480 video at 30 fps and 4 Mbps, with 44.1 kHz mono
            // audio.
            org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, quality, org.robolectric.shadows.ShadowCamcorderProfile
                    .createProfile(10, quality, 2, 2, 4000000, 30, 640, 480, 3, 96000, 44100, 1));
        }
        main.findViewById(R.id.iv_setting).performClick();
        // getNextStartedActivity removes the intent it returns and gives null when nothing was
        // started, so a missing start fails at getComponent.
        android.content.Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals("com.velronor.home.SettingActivity", page.getComponent().getClassName());
        // The extra is keyed by the canonical class name of CameraParams; the denied-camera case
        // checks the same key for null.
        assertNotNull(page.getParcelableExtra(com.torrodor.camera.CameraParams.class.getCanonicalName()));
    }

    @Test
    public void softwareFaceTrackingSteersTheStick() throws Exception {
        // The camera finds no faces itself, so the screen offers the software tracker
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer);
        offer.findViewById(R.id.rotate_dialog_positive).performClick();
        assertTrue(CameraView.isStickFaceTrackingEnabled(main));
        main.findViewById(R.id.iv_face_tracking).performClick();
        main.findViewById(R.id.iv_single).performClick();
        // Gives the two clicks' posted work 800 ms of looper time before the frame is fed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Cleared so that the pan check only matches writes sent after this frame, not writes from
        // the connection or the clicks.
        stick.written.clear();
        shadowOf(main.cameraView.camera).invokePreviewCallback(com.torrodor.camera.host.OpenCvNatives.nv21Frame());
        // The face right of centre turns the stick: one pan command (28) goes out on the dock link
        waitFor(() -> stick.wrote(0x05, 0xAF, 0x28, 0, 2, 1));
        assertTrue(stick.wrote(0x05, 0xAF, 0x28, 0, 2, 1));
    }

    @Test
    public void closingTheScreenEndsTheStickLink() {
        assertTrue(main.stickManager.isDockConnected());
        screen.pause().stop().destroy();
        // the next model's Connect finds no link still up
        assertFalse(main.stickManager.getDockConnection().connected);
    }

    @Test
    public void withTheCameraDeniedTheSettingsEntryOpensThePageWithoutCameraParameters() {
        screen.pause();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Pausing, denying and then resuming makes the screen meet the removed permission on its
        // resume.
        screen.resume();
        main.findViewById(R.id.iv_setting).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals("com.velronor.home.SettingActivity", page.getComponent().getClassName());
        assertNull(page.getParcelableExtra(com.torrodor.camera.CameraParams.class.getCanonicalName()));
    }

    @Test
    public void aClosedDockSettingsPageScansNoMoreAndAWandPressAfterItIsHarmless() {
        // the settings entry's page over the camera, then back: the camera resumes before the page ends
        screen.pause();
        // The steps run in this order: the page is built while the camera is paused, the page
        // pauses, the camera resumes, and only then does the page stop and get destroyed.
        org.robolectric.android.controller.ActivityController<com.velronor.home.SettingActivity> page =
                Robolectric.buildActivity(com.velronor.home.SettingActivity.class).setup();
        page.pause();
        screen.resume();
        page.stop().destroy();
        stick.press(0x53);
        main.stickManager.getDockConnection().disconnectGatt(); // the link drops
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // An empty callback list means no Bluetooth LE scan from the closed page is still
        // registered.
        assertTrue(shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty()); // no scan of the page's
    }

    @Test
    public void settingsSwitchTheShutterSoundAndTheFaceMode() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // The current value is read first, so the toggle is checked whatever state earlier runs
        // left behind.
        boolean sound = AppSettings.isShutterSound(setting);
        setting.findViewById(R.id.iv_sound).performClick();
        assertEquals(!sound, AppSettings.isShutterSound(setting));

        SettingDetail detail = Robolectric.buildActivity(SettingDetail.class,
                new Intent(setting, SettingDetail.class).putExtra("Type", 7)).setup().get();
        ListView list = (ListView) detail.findViewById(R.id.listV);
        assertFalse(CameraView.isStickFaceTrackingEnabled(detail));
        // A click on row 1 of the list must turn on both the stick's face tracking and general
        // face tracking.
        shadowOf(list).performItemClick(1);
        assertTrue(CameraView.isStickFaceTrackingEnabled(detail));
        assertTrue(CameraView.isFaceTrackingEnabled(detail));
    }

    @Test
    public void videoIsRecordedToAFileAndTheFaceModeButtonsStay() throws Exception {
        // Registers the external storage with 262144 blocks in all, 262144 free and 262144
        // available, so a space query there finds every block free.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        main.findViewById(R.id.iv_video).performClick();
        main.findViewById(R.id.iv_camera_capture).performClick();
        waitFor(() -> main.cameraView.recorderRunning);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // One zero-filled 640x480 NV21 frame (460800 bytes) is fed while recording.
        shadowOf(main.cameraView.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        main.findViewById(R.id.iv_camera_capture).performClick();
        File[] videos = new File(app.device2.DirectoryConfig.videoDir).listFiles((dir, name) -> name.endsWith(".mp4"));
        // After the second capture click stops the recording, exactly one MP4 with content must
        // exist.
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 0);
        main.findViewById(R.id.iv_face_tracking).performClick();
        assertEquals(4, main.alertBar.getChildCount());
    }

}
