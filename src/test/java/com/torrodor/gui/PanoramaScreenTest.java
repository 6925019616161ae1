/*
 * Robolectric tests of PanoramaActivity against a fake camera and a fake BLE dock. setUp installs
 * the cameras, grants the camera permission and links a fresh fake dock through DockController
 * before any screen opens. connect can be called again to swap in another dock model. Each test
 * opens the screen with a mode extra and drives the main looper through waitFor. It then reads
 * what the dock was sent from its written list (steps, firstTurn) and what was saved in the camera
 * folder (panoramas).
 */
package com.torrodor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import app.bluetooth.DeviceEntry;
import app.bluetooth.DockController;
import app.bluetooth.host.FakeBleDevice;
import app.bluetooth.host.FakeGattShadow;
import com.galnovio.wonderfie.image.FileStorage;
import com.torrodor.camera.host.FakeCameraShadow;
import com.torrodor.camera.host.OpenCvNatives;
import com.torrodor.camera.host.ShadowYuvImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The panorama screen: the dock steps, the camera's frames become one wide JPEG. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeCameraShadow.class, ShadowYuvImage.class, FakeGattShadow.class})
public class PanoramaScreenTest {
    // Static, so unlike the instance fields it keeps counting across this class's tests, and each
    // connect gets a new last address byte: 01, then 02 and so on.
    private static int pairs;
    // The fake dock of the latest connect; a second connect replaces it, so steps and firstTurn
    // then read the new device.
    private FakeBleDevice dock;

    @Before
    public void setUp() throws Exception {
        FakeCameraShadow.installCameras();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        connect("Stick-Robot");
    }

    /** Connect's part: the dock link is up before the screen opens. */
    private void connect(String name) throws Exception {
        dock = FakeBleDevice.install(name, String.format("00:11:22:33:47:%02X", ++pairs)); // each test its own
        // The controller is built on a plain activity, not on the panorama screen, which is only
        // opened once the link is up.
        DockController link = new DockController(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        assertTrue(link.initBluetooth());
        // Copy-on-write, so the listener can add events while waitFor's condition reads the list
        // without a concurrent modification error.
        List<Integer> events = new CopyOnWriteArrayList<>();
        link.setDockPacketListener(new DockController.PacketListener() {
            public boolean isPacketHandled(byte[] data) {
                return false;
            }

            public void onPacket(int event, byte[] data) {
                events.add(event);
            }
        });
        DeviceEntry entry = new DeviceEntry();
        entry.setAddress(dock.address);
        entry.setType("1");
        link.connectDock(entry, null);
        // Blocks until the dock has reported event 260; waitFor fails the test if that does not
        // happen within 60 s of real time.
        waitFor(() -> events.contains(260));
    }

    // Mode 10 is the default, used by every test here except the gimbal one.
    private static ActivityController<PanoramaActivity> open() {
        return open(10);
    }

    private static ActivityController<PanoramaActivity> open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoramaActivity.class).putExtra("mode", mode);
        // setup() runs create, start and resume, so the screen is already at work when this
        // returns.
        return Robolectric.buildActivity(PanoramaActivity.class, intent).setup();
    }

    private static File[] panoramas() {
        // Keeps only names ending in _pano.jpg. listFiles returns null when the folder is missing,
        // and that counts as no panorama.
        File[] files = new File(FileStorage.cameraDir()).listFiles((dir, name) -> name.endsWith("_pano.jpg"));
        return files == null ? new File[0] : files;
    }

    /** The one-unit right turns the dock was sent. */
    private int steps() {
        int n = 0;
        // Iterates under the list's own monitor, as firstTurn does.
        synchronized (dock.written) {
            for (byte[] b : dock.written) {
                // Counts only writes equal byte for byte to this command, so turns of other sizes
                // or directions are not counted.
                n += java.util.Arrays.equals(b, new byte[]{0x05, (byte) 0xAF, 0x21, 0x0A, 0x00, 0x01}) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void theDockStepsAndTheFramesAreSavedAsOneWideJpeg() throws Exception {
        PanoramaActivity screen = open().get();
        // The screen finishes by itself once the panorama is done; waitFor drives the looper until
        // then.
        waitFor(screen::isFinishing);
        // A Stick-Robot (no DC motor) turns 30 one-unit steps for a 180-degree panorama
        assertEquals(30, steps());
        File[] saved = panoramas();
        assertEquals(1, saved.length);
        // The OpenCV native library has to be loaded before Imgcodecs can decode the saved file.
        OpenCvNatives.load();
        Mat jpeg = Imgcodecs.imread(saved[0].getPath());
        // 480 rows is one camera frame's height. With the width checks below, the file is 640 by
        // 480 frames side by side, e.g. 15 frames give 9600 columns.
        assertEquals(480, jpeg.rows());
        // the frames of the 3 s of turning (one each 200 ms) side by side
        assertEquals(0, jpeg.cols() % 640);
        assertTrue(jpeg.cols() >= 5 * 640);
    }

    @Test
    public void leavingMidwayStopsTheDockAndSavesNothing() throws Exception {
        ActivityController<PanoramaActivity> controller = open();
        // Leaves while turning, after at least 3 of the 30 steps.
        waitFor(() -> steps() >= 3);
        controller.pause().stop().destroy();
        // Snapshot taken right after destroy. The loop below runs 3 s of looper time, so any step
        // still scheduled would raise the count.
        int stepped = steps();
        assertTrue(dock.wrote(0x05, 0xAF, 0x02, 0x00, 0x00, 0x00)); // the dock's stop (init) command
        for (int i = 0; i < 30; i++) {
            idle(100);
        }
        assertEquals(stepped, steps());
        assertEquals(0, panoramas().length);
    }

    @Test
    public void aCentredPanoramaOnTheGimbalFirstTurnsLeft() throws Exception {
        connect("GIMBAL_22");
        // The gimbal in mode 40, instead of setUp's stick in mode 10. connect replaced the dock
        // field, so firstTurn reads the gimbal.
        ActivityController<PanoramaActivity> controller = open(40);
        // firstTurn stays 0 until a turn is written, so this waits for the first one.
        waitFor(() -> firstTurn() != 0);
        assertEquals(0x23, firstTurn()); // 0x21 would be a right turn
        controller.pause().stop().destroy();
    }

    /** The command byte of the first turn (05 AF 21|23 0A 00 n) the dock was sent, 0 before any. */
    private int firstTurn() {
        synchronized (dock.written) {
            for (byte[] b : dock.written) {
                // Matches by fields and ignores the step count. The loop goes from the oldest
                // write, so the earliest turn wins.
                if (b.length == 6 && b[1] == (byte) 0xAF && (b[2] == 0x21 || b[2] == 0x23) && b[3] == 0x0A) {
                    // 0x21 and 0x23 are positive as bytes, so the returned int equals the
                    // constants the test compares with.
                    return b[2];
                }
            }
        }
        return 0;
    }

    @Test
    public void withTheCameraDisabledByPolicyLeavingClosesTheScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, "admin");
        // Making admin an active admin through the shadow lets setCameraDisabled take effect for
        // it.
        shadowOf(policy).setActiveAdmin(admin);
        policy.setCameraDisabled(admin, true);
        ActivityController<PanoramaActivity> controller = open();
        // Only pause is called; the screen has to finish itself, and save nothing.
        controller.pause();
        waitFor(controller.get()::isFinishing);
        assertEquals(0, panoramas().length);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the clock until the condition holds (60 s of real time at most: CI is slower). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is real time. Each round moves the looper's clock 50 ms and sleeps 5 ms for
        // background threads, so a condition needing 2 s of screen time takes 40 rounds however
        // slow the machine.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(5);
        }
        // Checked once more, so a timeout fails here rather than in a later assertion.
        assertTrue(condition.getAsBoolean());
    }
}
