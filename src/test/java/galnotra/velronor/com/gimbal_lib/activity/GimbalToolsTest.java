package galnotra.velronor.com.gimbal_lib.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.bluetooth.BluetoothController;
import app.bluetooth.CommandCodes;
import app.bluetooth.DeviceEntry;
import app.bluetooth.DockController;
import app.bluetooth.host.FakeBleDevice;
import app.bluetooth.host.FakeGattShadow;
import com.torrodor.hohemstudiox.R;
import galnotra.velronor.com.gimbal_lib.bluetooth.BluetoothBridge;
import galnotra.velronor.com.gimbal_lib.protocol.PacketDispatcher;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The gimbal tools (settings, calibration, firmware upgrade) through the tunnel of a fake GIMBAL_22 dock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGattShadow.class)
public class GimbalToolsTest {
    private DockController dock;
    private ActivityController<? extends Activity> screen;

    @After
    public void tearDown() throws InterruptedException {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // The screens' polling threads post one more tick within a second of the pause.
        settle();
        if (dock != null) {
            dock.disconnectDock();
        }
        BluetoothBridge.setSendListener(null);
        BluetoothBridge.setReceiveListener(null);
    }

    /**
     * Runs the main looper until no other thread has run the gimbal library's code for 1.5 s in a
     * row (30 s of real time at most): polling threads end a tick after their screen stops or their
     * run ends, and a calibration timer task may post its result once more after the one waited for.
     */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1500 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            if (gimbalThreadRunning()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private static boolean gimbalThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement f : t.getValue()) {
                if (f.getClassName().startsWith("galnotra.velronor.com.gimbal_lib.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper and its clock until the condition holds (limit in seconds of real time). */
    private static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Connects the dock and opens the gimbal tunnel as the dock's settings page does: E0, and on
     * the dock's D0 the link carries the gimbal library's frames both ways.
     */
    private FakeBleDevice openTunnel(String mac) throws InterruptedException {
        FakeBleDevice fake = FakeBleDevice.install("GIMBAL_22", mac);
        final List<byte[]> replies = new CopyOnWriteArrayList<>();
        dock = new DockController(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(dock.initBluetooth());
        DeviceEntry entry = new DeviceEntry();
        entry.setAddress(mac);
        entry.setType("1");
        final List<Integer> events = new CopyOnWriteArrayList<>();
        dock.setDockPacketListener(new DockController.PacketListener() {
            public boolean isPacketHandled(byte[] data) {
                return false;
            }

            public void onPacket(int event, byte[] data) {
                events.add(event);
            }
        });
        dock.connectDock(entry, null);
        waitFor(60, () -> events.contains(260));
        final BluetoothController link = dock.getDockConnection();
        link.setDockListener(replies::add);
        link.writeCommand(CommandCodes.commandCode224);
        waitFor(60, () -> replies.stream().anyMatch(r -> CommandCodes.matches(r, CommandCodes.commandCode208)));
        link.setDockListener(BluetoothBridge::dispatchReceived);
        BluetoothBridge.setSendListener(link::writeCommand);
        return fake;
    }

    private static byte[] testFirmware() throws Exception {
        try (InputStream in = GimbalToolsTest.class.getResourceAsStream("/gimbal/firmware_test.3vast")) {
            return in.readAllBytes();
        }
    }

    private static void installFirmware(byte[] image) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MGS_V1.011_t6_20190110.3vast");
        Files.write(f.toPath(), image);
    }

    @Test
    public void settingsLoadFromTheGimbalAndAChangedDeadZoneIsSent() throws Exception {
        FakeBleDevice fake = openTunnel("00:11:22:33:45:01");
        assertTrue(fake.wrote(0x05, 0xAF, 0xE0, 0, 0, 0));
        screen = Robolectric.buildActivity(SettingActivity.class).setup();
        // Follow, joystick and dead zone of each axis (85), then the trims (91).
        waitFor(60, () -> !SettingActivity.loadingDialog.isShowing());
        assertEquals(41, SettingActivity.followPitchSeekBar.getProgress());
        assertEquals(32, SettingActivity.rockerRollSeekBar.getProgress());
        assertEquals(13, SettingActivity.deadYawSeekBar.getProgress());
        assertEquals(43, SettingActivity.trimPitchSeekBar.getProgress());
        assertEquals(38, SettingActivity.trimRollSeekBar.getProgress());

        SettingActivity.hasResponse = false;
        SettingActivity.deadPitchSeekBar.setProgress(25);
        ((SettingActivity) screen.get()).onStopTrackingTouch(SettingActivity.deadPitchSeekBar);
        assertTrue(fake.wrote(toInts(FakeBleDevice.frame(0x01, 0x82, 25))));
        waitFor(60, () -> SettingActivity.hasResponse);

        // Factory reset: 4C, then the settings are read again (85).
        final byte[] read = FakeBleDevice.frame(0x00, 0x85);
        final long reads = count(fake, read);
        screen.get().findViewById(R.id.btnSettingRestore).performClick();
        SettingActivity.confirmDialog.findViewById(R.id.btnDlgYes).performClick();
        assertTrue(fake.wrote(toInts(FakeBleDevice.frame(0x00, 0x4C))));
        waitFor(60, () -> count(fake, read) > reads);

        // The motor row opens motor strength; holding pitch + steps the bar from the angle read.
        screen.get().findViewById(R.id.tr_monitor).performClick();
        assertEquals(SettingMotorActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        screen.pause();
        screen = Robolectric.buildActivity(SettingMotorActivity.class).setup();
        waitFor(60, () -> !SettingMotorActivity.loadingDialog.isShowing());
        assertEquals(11, SettingMotorActivity.pitchSeekBar.getProgress());
        View plus = screen.get().findViewById(R.id.imgTosionPitchAdd);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(60, () -> SettingMotorActivity.pitchSeekBar.getProgress() > 11);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(fake.wrote(toInts(FakeBleDevice.frame(0x81, 0x81, 32, 0))));
    }

    @Test
    public void aSettingChangedAfterAFactoryResetIsSent() throws Exception {
        FakeBleDevice fake = openTunnel("00:11:22:33:45:04");
        screen = Robolectric.buildActivity(SettingActivity.class).setup();
        waitFor(60, () -> !SettingActivity.loadingDialog.isShowing());
        screen.get().findViewById(R.id.btnSettingRestore).performClick();
        SettingActivity.confirmDialog.findViewById(R.id.btnDlgYes).performClick();
        // The settings are read again (85, then 91) before a slider may send.
        settle();
        SettingActivity.deadPitchSeekBar.setProgress(25);
        ((SettingActivity) screen.get()).onStopTrackingTouch(SettingActivity.deadPitchSeekBar);
        assertTrue(fake.wrote(toInts(FakeBleDevice.frame(0x01, 0x82, 25))));
    }

    @Test
    public void theMotorReadbackSendsNoStrengthLevel() throws Exception {
        FakeBleDevice fake = openTunnel("00:11:22:33:45:05");
        screen = Robolectric.buildActivity(SettingMotorActivity.class).setup();
        waitFor(60, () -> !SettingMotorActivity.loadingDialog.isShowing());
        // Showing the levels read checks their radios; that is no change of the user's.
        assertFalse(fake.wrote(toInts(FakeBleDevice.frame(0x81, 0xBB, 31, 0))));
        assertFalse(fake.wrote(toInts(FakeBleDevice.frame(0x82, 0xBB, 32, 0))));
        assertFalse(fake.wrote(toInts(FakeBleDevice.frame(0x83, 0xBB, 33, 0))));
    }

    @Test
    public void calibrationRunsItsSixStepsToTheEnd() throws Exception {
        FakeBleDevice fake = openTunnel("00:11:22:33:45:02");
        for (int run = 1; run <= 2; run++) { // a second calibration in the same run starts from the first step
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            screen = Robolectric.buildActivity(CalibrateActivity.class).setup();
            waitFor(120, () -> CalibrateActivity.finishedDialog != null && CalibrateActivity.finishedDialog.isShowing());
            assertEquals(RuntimeEnvironment.getApplication().getString(galnotra.velronor.com.gimbal_lib.R.string.calib_att_sucess),
                    CalibrateActivity.saveInfoText.getText().toString());
            assertEquals(5, CalibrateActivity.calibStep);
            // The run's poll thread and timer tasks end before the screen closes (a late result
            // would otherwise reach the next screen).
            settle();
        }
        for (int step = 1; step <= 6; step++) {
            assertTrue("step " + step, fake.wrote(toInts(FakeBleDevice.frame(0x01, 0x41, step))));
        }
        assertTrue(fake.wrote(toInts(FakeBleDevice.frame(0x01, 0xF3))));
        assertTrue(fake.wrote(toInts(FakeBleDevice.frame(0x80, 0x02))));
    }

    @Test
    public void aFrameSplitRightAfterAPayloadByteFFIsReadWhole() throws Exception {
        Field buffer = PacketDispatcher.class.getDeclaredField("rawBuffer");
        buffer.setAccessible(true);
        buffer.set(null, new ArrayList<Byte>()); // no bytes left over from another case
        List<Integer> read = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> read.add(m.what));
        // The still readings 5, -2 and 3; -2 is FE FF, and the first notification ends on that FF.
        byte[] still = FakeBleDevice.frame(0x01, 0x40, 5, 0, 0xFE, 0xFF, 3, 0);
        PacketDispatcher.dispatch(Arrays.copyOfRange(still, 0, 10), handler);
        PacketDispatcher.dispatch(Arrays.copyOfRange(still, 10, still.length), handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(64), read);
        assertEquals(-2, CalibrateActivity.stillY);
    }

    @Test
    public void aCalibrationResultReachesAPausedScreen() throws Exception {
        openTunnel("00:11:22:33:45:06");
        screen = Robolectric.buildActivity(CalibrateActivity.class).setup().pause();
        Message failed = Message.obtain();
        failed.what = 101; // the check task's result when the gimbal never confirms
        CalibrateActivity.messageHandler.sendMessage(failed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(galnotra.velronor.com.gimbal_lib.R.string.calib_att_failed),
                CalibrateActivity.saveInfoText.getText().toString());
        screen.stop().destroy();
        screen = null;
    }

    @Test
    public void firmwareUpgradeOfTheTestImageRunsToSuccess() throws Exception {
        byte[] image = testFirmware();
        FakeBleDevice fake = openTunnel("00:11:22:33:45:03");
        for (int run = 1; run <= 2; run++) { // a second upgrade in the same run finishes too
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            for (java.io.ByteArrayOutputStream part : fake.firmware) {
                part.reset();
            }
            fake.upgraded = false;
            installFirmware(image); // the screen deletes its copy when it closes
            screen = Robolectric.buildActivity(UpgradeActivity.class).setup();
            Activity upgrade = screen.get();
            // Serial (9C) and version (34) of the gimbal come first.
            waitFor(60, () -> "FAKEGIMBAL000001".equals(((TextView) upgrade.findViewById(R.id.img_code)).getText().toString()));
            waitFor(60, () -> "2.001".equals(((TextView) upgrade.findViewById(R.id.img_version)).getText().toString()));
            assertTrue(upgrade.findViewById(R.id.update).isEnabled());

            upgrade.findViewById(R.id.update).performClick();
            assertTrue(UpgradeActivity.warningDialog.isShowing());
            UpgradeActivity.warningDialog.findViewById(R.id.btnSure).performClick();
            waitFor(120, () -> UpgradeActivity.successDialog.isShowing());
            // The last (empty) frame of W goes out on its own thread as the dialog waits its second.
            waitFor(60, () -> fake.upgraded);
            settle();
        }
        assertTrue(fake.upgraded);
        // U, V and W lie back to back before the 32-byte trailer.
        assertArrayEquals(Arrays.copyOfRange(image, 0, 1100), fake.firmware[0].toByteArray());
        assertArrayEquals(Arrays.copyOfRange(image, 1100, 1400), fake.firmware[1].toByteArray());
        assertArrayEquals(Arrays.copyOfRange(image, 1400, 1600), fake.firmware[2].toByteArray());
    }

    @Test
    public void aCorruptFirmwareImageIsRefused() throws Exception {
        byte[] image = testFirmware();
        image[image.length - 32] ^= 0x01;
        installFirmware(image);
        screen = Robolectric.buildActivity(UpgradeActivity.class).setup();
        assertFalse(screen.get().findViewById(R.id.update).isEnabled());
    }

    private static long count(FakeBleDevice fake, byte[] write) {
        synchronized (fake.written) {
            return fake.written.stream().filter(b -> Arrays.equals(b, write)).count();
        }
    }

    private static int[] toInts(byte[] b) {
        int[] r = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[i];
        }
        return r;
    }
}
