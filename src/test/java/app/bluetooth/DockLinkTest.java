/*
 * Exercises DockController's dock and remote links against fake BLE devices, with Robolectric's
 * main looper advanced by hand. Each test installs a FakeBleDevice under a name and address,
 * builds a DockController on a fresh activity, and sets a PacketListener that appends every event
 * code to the shared events list. It then connects and uses waitFor until an event, or a write the
 * fake recorded, shows up; assertions read the controller's state and the fake's writes through
 * wrote and written. tearDown stops the scan and both links, clears BluetoothBridge's static
 * listeners and waits for the scan, sequencer and transfer threads to end, so none of them reaches
 * into the next test.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.bluetooth.host.FakeBleDevice;
import app.bluetooth.host.FakeGattShadow;
import app.gimbal.GimbalSequencer;
import app.gimbal.PanTiltPose;
import galnotra.velronor.com.gimbal_lib.bluetooth.BluetoothBridge;
import galnotra.velronor.com.gimbal_lib.protocol.CommandSender;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The dock and remote links of DockController against the fake BLE devices. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGattShadow.class)
public class DockLinkTest {
    private Activity activity;
    /**
     * Each test must assign this, since tearDown calls it unconditionally.
     */
    private DockController dock;
    /**
     * Event codes in arrival order; a CopyOnWriteArrayList so the test thread can read it with
     * contains and equals while callbacks append to it.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws InterruptedException {
        dock.stopScan();
        dock.disconnectDock();
        dock.stopRemote();
        // The bridge's listeners are static, so the tunnel test's wiring to this dock's link would
        // otherwise stay in place for later tests.
        BluetoothBridge.setSendListener(null);
        BluetoothBridge.setReceiveListener(null);
        // The scan thread ends within a pass (250 ms) of stopScan; the sequencer and ISP workers
        // once their run is over: none of them outlives the test.
        long end = System.currentTimeMillis() + 30000;
        // Each pass moves the main looper's clock 50 ms so posted callbacks run, then sleeps 20 ms
        // of real time for the worker threads; after 30 s it stops waiting without failing.
        while (linkThreadRunning() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Whether another thread runs the scan task, the sequencer or an asset transfer now. */
    private static boolean linkThreadRunning() {
        // A thread counts when any frame of its stack belongs to one of the three classes; the
        // prefix test also matches their nested and anonymous classes, whose names add a $ suffix.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // Only other threads count.
            if (t.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement f : t.getValue()) {
                String c = f.getClassName();
                if (c.startsWith(ScanTask.class.getName()) || c.startsWith(GimbalSequencer.class.getName())
                        || c.startsWith(AssetTransfer.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper and its clock until the condition holds (60 s of real time at most). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass moves the looper clock 50 ms and sleeps 5 ms; the closing assertTrue fails the
        // test when the condition still does not hold after 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Answers false to isPacketHandled and records every event, handing 261 payloads to onPanData
     * and 262 payloads to onTiltData, so callers passing null rely on neither event arriving.
     */
    private DockController.PacketListener recorder(final GimbalSequencer sequencer) {
        return new DockController.PacketListener() {
            public boolean isPacketHandled(byte[] data) {
                return false;
            }

            public void onPacket(int event, byte[] data) {
                events.add(event);
                if (event == 261) {
                    sequencer.onPanData(data);
                } else if (event == 262) {
                    sequencer.onTiltData(data);
                }
            }
        };
    }

    /**
     * Connects to the fake as a type "1" entry with a recorder feeding its own GimbalSequencer,
     * and returns once event 260, the version reply in the handshake traced in the first test, is
     * seen, so callers start from a handshaked link.
     */
    private FakeBleDevice connectDock(String name, String mac) throws InterruptedException {
        FakeBleDevice fake = FakeBleDevice.install(name, mac);
        dock = new DockController(activity);
        assertTrue(dock.initBluetooth());
        DeviceEntry entry = new DeviceEntry();
        entry.setAddress(mac);
        entry.setType("1");
        dock.setDockPacketListener(recorder(new GimbalSequencer(dock)));
        dock.connectDock(entry, null);
        waitFor(() -> events.contains(260));
        return fake;
    }

    @Test
    public void scanFindsDockByNameConnectsAndHandshakesToVersion() throws Exception {
        FakeBleDevice fake = FakeBleDevice.install("FieBot-Dock", "00:11:22:33:44:01");
        dock = new DockController(activity);
        assertTrue(dock.initBluetooth());
        final List<DeviceEntry> found = new CopyOnWriteArrayList<>();
        // onDevicesUpdated copies each non-null dock into found; the scan-state and scan-started
        // callbacks are not used here.
        dock.startScan(new DockController.ScanListener() {
            public void onDevicesUpdated(List<DeviceEntry> docks, List<DeviceEntry> remotes) {
                // The scan thread rebuilds this live list meanwhile: a copy may hold an empty slot.
                for (Object entry : docks.toArray()) {
                    if (entry != null) {
                        found.add((DeviceEntry) entry);
                    }
                }
            }

            public void onScanStateChanged(boolean scanning) {
            }

            public void onScanStarted() {
            }
        });
        fake.advertise();
        waitFor(() -> !found.isEmpty());
        assertEquals("FieBot-Dock", found.get(0).getName());

        // This handshake is expected to bring no pan or tilt event, so no sequencer is needed.
        dock.setDockPacketListener(recorder(null));
        dock.connectDock(found.get(0), null);
        // 02 -> 03 (301), 05 -> version query 07 -> 07 FD 23 (260); feature B and A switches follow.
        waitFor(() -> fake.wrote(0x05, 0xAF, 0x12, 0x01, 0x01, 0x00));
        assertTrue(dock.isDockConnected());
        // Exactly these two events, in this order: nothing else has been recorded by the time the
        // last feature switch is written.
        assertEquals(Arrays.asList(301, 260), events);
        // Both fields come from the 07 FD 23 reply: "FD" as text and 0x23 as the version number.
        assertEquals("FD", dock.dockFirmwareId);
        assertEquals(0x23, dock.dockVersion);
        assertTrue(fake.wrote(0x05, 0xAF, 0x07, 0, 0, 0));
        assertTrue(fake.wrote(0x05, 0xAF, 0x45, 0x01, 0, 0));
    }

    @Test
    public void oldDockFirmwareReportsTheIspUpdateEvent() throws Exception {
        FakeBleDevice fake = FakeBleDevice.install("FieBot-Dock", "00:11:22:33:44:06");
        // Set before connecting so the handshake's version reply carries 0x0F, which is 15, one
        // under 16.
        fake.version = 0x0F;
        dock = new DockController(activity);
        assertTrue(dock.initBluetooth());
        DeviceEntry entry = new DeviceEntry();
        entry.setAddress(fake.address);
        entry.setType("1");
        dock.setDockPacketListener(recorder(null));
        dock.connectDock(entry, null);
        // 07 FD 0F: an FD dock below version 16 is offered the ISP update (220).
        waitFor(() -> events.contains(220));
    }

    @Test
    public void remoteButtonReachesPacketListenerAsEvent() throws Exception {
        FakeBleDevice fake = FakeBleDevice.install("FieBot-Rmt", "00:11:22:33:44:02");
        dock = new DockController(activity);
        assertTrue(dock.initBluetooth());
        dock.setRemotePacketListener(recorder(null));
        DeviceEntry entry = new DeviceEntry();
        entry.setAddress(fake.address);
        // Type "2" goes with connectRemote, where the dock tests use type "1" with connectDock.
        entry.setType("2");
        dock.connectRemote(entry, null);
        // 33 -> 34 and 64 (init done): the app answers 3F and reports 92, then 100.
        waitFor(() -> events.contains(100));
        assertTrue(fake.wrote(0x05, 0xAF, 0x3F, 0, 0, 0));
        // A button report with code 0x53, expected at the remote listener as event 10.
        fake.press(0x53);
        waitFor(() -> events.contains(10));
    }

    @Test
    public void dockHoldReleaseAndIrReportsSetItsState() throws Exception {
        FakeBleDevice fake = connectDock("FieBot-Dock", "00:11:22:33:44:07");
        // The FD 0x23 dock is feature A and B: 05 AF 12 01 01 is the hold, 01 00 its release.
        fake.press(0x12, 1, 1);
        waitFor(() -> events.contains(268));
        // isDockFlag turns true on the hold report and false again on its release.
        assertTrue(dock.isDockFlag());
        fake.press(0x12, 1, 0);
        waitFor(() -> events.contains(269));
        assertFalse(dock.isDockFlag());
        // 05 AF 29 .. .. 03: the IR sensitivity report carries its level in byte 5.
        fake.press(0x29, 0, 0, 3);
        waitFor(() -> events.contains(267));
        assertEquals(3, dock.getDockSubVersion());
    }

    @Test
    public void sequencerReadsPanTiltDegreesAndMovesByTheDifference() throws Exception {
        FakeBleDevice fake = connectDock("FieBot-Dock", "00:11:22:33:44:03");
        // Set after the handshake and before the run, so the pan and tilt replies the sequencer
        // gets carry 300 and 5.
        fake.pan = 300;
        fake.tilt = 5;
        // A fresh sequencer, with the recorder reinstalled so 261 and 262 reach it instead of the
        // one connectDock made.
        GimbalSequencer sequencer = new GimbalSequencer(dock);
        dock.setDockPacketListener(recorder(sequencer));
        final List<Integer> reached = new CopyOnWriteArrayList<>();
        // Records each reached pose index; one pose gives the list [0].
        sequencer.setListener((index, pose) -> reached.add(index));
        PanTiltPose target = new PanTiltPose();
        target.setPan(20);
        target.setTilt(10);
        target.setTime(1);
        sequencer.startSequence(Collections.singletonList(target), 0);
        // The move writes are checked only after this 06 command appears, which the test takes as
        // the end of the run.
        waitFor(() -> fake.wrote(0x05, 0xAF, 0x06, 0, 0, 0));
        // 300 -> 20 is +80 the short way round; tilt +5; both over 1 s.
        assertTrue(fake.wrote(0x05, 0xAF, 0x65, 80, 1, 0));
        assertTrue(fake.wrote(0x05, 0xAF, 0x67, 5, 1, 0));
        assertEquals(Collections.singletonList(0), reached);
    }

    @Test
    public void dockIspSendsTheImageBlockByBlockUntilFinished() throws Exception {
        FakeBleDevice fake = connectDock("FieBot-Dock", "00:11:22:33:44:04");
        final List<String> progress = new CopyOnWriteArrayList<>();
        final AssetTransfer.TransferCallback callback = new AssetTransfer.TransferCallback() {
            public void onStart(int totalSize) {
                progress.add("start " + totalSize);
            }

            public void onProgress(int bytes) {
                progress.add("block " + bytes);
            }

            public void onCancel() {
                progress.add("cancel");
            }

            public void onFinish() {
                progress.add("finish");
            }
        };
        // The ISP starts from the event-240 callback, so the transfer begins only after the dock
        // answers the command written below.
        dock.setDockPacketListener(new DockController.PacketListener() {
            public boolean isPacketHandled(byte[] data) {
                return false;
            }

            public void onPacket(int event, byte[] data) {
                if (event == 240) {
                    dock.startDockIsp(callback);
                }
            }
        });
        // Written straight on the dock connection, past DockController; the fake's answer is
        // expected as event 240.
        dock.getDockConnection().writeCommand(CommandCodes.commandCode10);
        waitFor(() -> progress.contains("finish"));
        // The fake's 45-byte image goes out as 20 + 20 + 5 bytes, each block reported before the
        // finish.
        assertEquals(Arrays.asList("start 45", "block 20", "block 20", "block 5", "finish"), progress);
        List<byte[]> blocks = new ArrayList<>();
        // Command frames here are 6 bytes long, so any other length is an image block.
        for (byte[] b : fake.written) {
            if (b.length != 6) {
                blocks.add(b);
            }
        }
        assertEquals(3, blocks.size());
        assertEquals(5, blocks.get(2).length);
        assertTrue(fake.wrote(0x05, 0xAF, 0x9F, 0x00, 0xFD, 0x00));
    }

    @Test
    public void gimbalTunnelFramesRoundTripWithChecksum() throws Exception {
        FakeBleDevice fake = connectDock("GIMBAL_22", "00:11:22:33:44:05");
        final BluetoothController link = dock.getDockConnection();
        final List<byte[]> frames = new CopyOnWriteArrayList<>();
        // First collects raw dock frames until command 224 gets a 208 reply, before the bridge
        // takes over the link below.
        link.setDockListener(frames::add);
        link.writeCommand(CommandCodes.commandCode224);
        waitFor(() -> frames.stream().anyMatch(f -> CommandCodes.matches(f, CommandCodes.commandCode208)));
        frames.clear();
        // From here frames pass through the bridge: incoming ones via dispatchReceived to the
        // receive listener, outgoing ones from CommandSender via the send listener to
        // writeCommand.
        link.setDockListener(BluetoothBridge::dispatchReceived);
        BluetoothBridge.setReceiveListener(frames::add);
        BluetoothBridge.setSendListener(link::writeCommand);

        // request both returns the built frame and sends it: the single frame awaited below is its
        // reply.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x06, 0x00, (byte) 0x81, (byte) 0x91, 0x18, (byte) 0xFF},
                CommandSender.request(0x81, (byte) 0x91));
        waitFor(() -> frames.size() == 1);
        assertArrayEquals(FakeBleDevice.frame(0x81, 0x91, 3, -2), frames.get(0));

        // A frame with a bad checksum gets no answer; a long one goes out in 18-byte chunks.
        byte[] bad = FakeBleDevice.frame(0x00, 0x85);
        bad[6]++;
        BluetoothBridge.sendData(bad);
        CommandSender.send(new byte[]{(byte) 0x80, 0x34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // Only two frames in all: the bad frame drew no reply.
        waitFor(() -> frames.size() == 2);
        assertArrayEquals(FakeBleDevice.frame(0x80, 0x34, 0, 0, 1, 2), frames.get(1));
        // The 2-byte payload above made an 8-byte frame, so the 20-byte payload makes a 26-byte
        // frame, which leaves as 18 + 8 bytes.
        int n = fake.written.size();
        assertEquals(18, fake.written.get(n - 2).length);
        assertEquals(8, fake.written.get(n - 1).length);
    }
}
