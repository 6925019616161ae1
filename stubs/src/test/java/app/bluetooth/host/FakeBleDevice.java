package app.bluetooth.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the Bluetooth LE hardware: a dock, a remote or a GIMBAL_22 gimbal dock, as its
 * advertised name says. It advertises through the adapter's LE scan callbacks, offers service
 * ffe0 (write ffe1, notify ffe2 with its 2902 descriptor) and answers the app's frames as a device
 * does: 05 AF cmd p1 p2 p3 commands (handshake, versions, pan/tilt, ISP blocks) and, on a gimbal
 * dock after 05 AF E0, the AA 55 gimbal frames with their checksum (settings, trims, calibration
 * readings, serial, version, and the firmware upgrade, where the gimbal pulls each frame of images
 * U, V and W). Replies are notifications on ffe2, delivered on the main looper. Needs
 * {@link FakeGattShadow}.
 */
public class FakeBleDevice {
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final Map<String, FakeBleDevice> devices = new ConcurrentHashMap<>();

    public final String name;
    public final String address;
    public final boolean remote;
    public final boolean gimbal;
    /** Every write the app made, in order. */
    public final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
    public int firmwareId = 0xFD;
    public int version = 0x23;
    public int irSensitivity = 2;
    public volatile int pan;
    public volatile int tilt;

    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyChar;
    private boolean isp;
    /** Set once this link's handshake is done: a later 02 (the app's re-init) is no new connection. */
    private boolean linked;
    private int ispBlock;
    private boolean tunnel;
    private final ByteArrayOutputStream tunnelIn = new ByteArrayOutputStream();
    private boolean pulling;
    private int[] frameCounts;
    /** Firmware images U, V and W as the gimbal pulled them, frame by frame (E3). */
    public final ByteArrayOutputStream[] firmware = {
            new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream()};
    /** Set once the gimbal has pulled the last (empty) frame of image W. */
    public volatile boolean upgraded;

    private FakeBleDevice(String name, String address) {
        this.name = name;
        this.address = address;
        this.remote = name.contains("Rmt") || name.contains("Remote");
        this.gimbal = "GIMBAL_22".equalsIgnoreCase(name);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /**
     * Powers on a device with this advertised name and MAC address: the phone gets BLE, Bluetooth
     * on and the Bluetooth and location permissions.
     */
    public static FakeBleDevice install(String name, String address) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        FakeBleDevice fake = new FakeBleDevice(name, address);
        devices.put(address, fake);
        return fake;
    }

    /**
     * For runs: installs the devices named by the system properties fake.ble.dock (e.g. GIMBAL_22,
     * FieBot-Dock, Selfie_Stick_BLE) and fake.ble.remote (e.g. FieBot-Rmt), and keeps advertising
     * them every 500 ms. With fake.ble.isp=true the dock asks for a firmware (ISP) update after
     * its version reply.
     */
    public static void installFromProperties() {
        String dock = System.getProperty("fake.ble.dock", "");
        String remote = System.getProperty("fake.ble.remote", "");
        if (!dock.isEmpty()) {
            install(dock, "F0:0D:00:00:00:01").keepAdvertising();
        }
        if (!remote.isEmpty()) {
            install(remote, "F0:0D:00:00:00:02").keepAdvertising();
        }
    }

    static FakeBleDevice at(String address) {
        return devices.get(address);
    }

    /** One advertisement, heard by every LE scan running now. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            cb.onLeScan(device, -50, new byte[0]);
        }
    }

    private void keepAdvertising() {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                advertise();
                main.postDelayed(this, 500);
            }
        }, 500);
    }

    /** A button press or event from the device: 05 AF cmd p1 p2 p3. */
    public void press(int cmd, int... params) {
        byte[] b = {0x05, (byte) 0xAF, (byte) cmd, 0, 0, 0};
        for (int i = 0; i < params.length && i < 3; i++) {
            b[3 + i] = (byte) params[i];
        }
        notifyApp(b);
    }

    /** Whether the app wrote exactly these bytes. */
    public boolean wrote(int... bytes) {
        byte[] want = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            want[i] = (byte) bytes[i];
        }
        synchronized (written) {
            for (byte[] b : written) {
                if (Arrays.equals(b, want)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An AA 55 gimbal frame around the payload: length LE, byte-sum checksum, FF. */
    public static byte[] frame(int... payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) 0xAA;
        f[1] = 0x55;
        f[2] = (byte) (f.length - 2);
        f[3] = (byte) ((f.length - 2) >> 8);
        for (int i = 0; i < payload.length; i++) {
            f[4 + i] = (byte) payload[i];
        }
        byte sum = 0;
        for (int j = 2; j <= f.length - 3; j++) {
            sum += f[j];
        }
        f[f.length - 2] = sum;
        f[f.length - 1] = (byte) 0xFF;
        return f;
    }

    private void onConnect(BluetoothGatt g) {
        gatt = g;
        linked = false;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyChar);
        shadowOf(g).addDiscoverableService(service);
        // Posted: the app stores the gatt only after connectGatt returns.
        main.post(() -> shadowOf(g).notifyConnection(address));
    }

    private void notifyApp(byte[] b) {
        main.post(() -> {
            BluetoothGatt g = gatt;
            if (g == null || shadowOf(g).getGattCallback() == null) {
                return;
            }
            notifyChar.setValue(b);
            shadowOf(g).getGattCallback().onCharacteristicChanged(g, notifyChar);
        });
    }

    private void reply(int cmd, int... params) {
        press(cmd, params);
    }

    synchronized void onWrite(byte[] b) {
        written.add(b);
        boolean command = b.length == 6 && b[0] == 0x05 && b[1] == (byte) 0xAF;
        if (isp && !command) {
            ispBlockIn(b);
            return;
        }
        if (tunnel && !(command && tunnelIn.size() == 0)) {
            tunnelIn.write(b, 0, b.length);
            tunnelFrames();
            return;
        }
        if (!command) {
            return;
        }
        int cmd = b[2] & 0xFF;
        if (remote) {
            switch (cmd) {
                case 0x33: reply(0x34); reply(0x64); break;                 // ack, init done
                case 0x37: reply(0x37, firmwareId, version); break;          // version
                case 0x0A: isp = true; ispBlock = 0; reply(0x1F); break;     // ISP start ack
                default: break;
            }
            return;
        }
        switch (cmd) {
            case 0x02:                                                       // connected (first time), init done
                if (!linked) {
                    reply(0x03);
                }
                linked = true;
                reply(0x05);
                break;
            case 0x21:
            case 0x23:                                                       // a timed step (panorama): done
                main.postDelayed(() -> reply(0x2A), 100L * (b[5] & 0xFF)); // pan right/left by b[5]: done once turned, 100 ms a unit
                break;
            case 0x07:                                                       // version
                reply(0x07, firmwareId, version);
                if (Boolean.getBoolean("fake.ble.isp")) {
                    reply(0x90);                                             // asks for an ISP update
                }
                break;
            case 0x29:                                                       // IR sensitivity
                if (b[5] != 0) {
                    irSensitivity = b[5];
                }
                reply(0x29, 0, 0, irSensitivity);
                break;
            case 0x61: reply(0x69, pan >> 8, pan); break;                    // pan degrees, BE
            case 0x62: reply(0x6A, tilt >> 8, tilt); break;                  // tilt degrees, BE
            case 0x63: pan = ((b[3] & 0xFF) << 8) | (b[4] & 0xFF); reply(0x6B); break;
            case 0x64: tilt = ((b[3] & 0xFF) << 8) | (b[4] & 0xFF); reply(0x6C); break;
            case 0x0A: isp = true; ispBlock = 0; reply(0x0B); break;         // ISP start ack
            case 0xE0:
                if (gimbal) {
                    tunnel = true;
                    reply(0xD0);
                }
                break;
            default: break;
        }
    }

    /**
     * A raw ISP block (any write that is not a 6-byte 05 AF command): acked with its counter and the XOR of its bytes; a short block is the last. */
    private void ispBlockIn(byte[] b) {
        byte xor = 0;
        for (byte v : b) {
            xor ^= v;
        }
        reply(0x91, ispBlock & 0xFF, 0, xor);
        ispBlock++;
        if (b.length < 20) {
            isp = false;
            if (remote) {
                // The app hears a remote's "ISP done" on the dock link.
                FakeBleDevice via = this;
                for (FakeBleDevice d : devices.values()) {
                    if (!d.remote && d.gatt != null) {
                        via = d;
                    }
                }
                via.reply(0x9E, 0x01);
            } else {
                reply(0x9E);
            }
        }
    }

    /** Takes whole frames off the tunnel input; a frame with a bad checksum or tail gets no answer. */
    private void tunnelFrames() {
        byte[] in = tunnelIn.toByteArray();
        int start = 0;
        while (in.length - start >= 4) {
            if (in[start] != (byte) 0xAA || in[start + 1] != 0x55) {
                start++;
                continue;
            }
            int total = ((in[start + 2] & 0xFF) | (in[start + 3] & 0xFF) << 8) + 2;
            if (in.length - start < total) {
                break;
            }
            byte[] f = Arrays.copyOfRange(in, start, start + total);
            start += total;
            byte sum = 0;
            for (int j = 2; j <= f.length - 3; j++) {
                sum += f[j];
            }
            if (f.length >= 8 && f[f.length - 2] == sum && f[f.length - 1] == (byte) 0xFF) {
                answerGimbal(Arrays.copyOfRange(f, 4, f.length - 2));
            }
        }
        tunnelIn.reset();
        tunnelIn.write(in, start, in.length - start);
    }

    private void gimbalReply(int... payload) {
        notifyApp(frame(payload));
    }

    /** The gimbal's answers; p[0] is the axis/mode byte, p[1] the command. */
    private void answerGimbal(byte[] p) {
        int b4 = p[0] & 0xFF;
        int cmd = p[1] & 0xFF;
        switch (cmd) {
            case 0x85:                                       // follow, rocker, dead zone per axis
                for (int a = 1; a <= 3; a++) {
                    if (a == 3) {
                        gimbalReply(0x80 | a, 0x85, 50 + a, 40 + a, 10 + a, 0x15);
                    } else {
                        gimbalReply(0x80 | a, 0x85, 50 + a, 40 + a, 10 + a);
                    }
                }
                break;
            case 0x91: gimbalReply(b4, 0x91, 3, -2); break;  // trim pitch, roll
            case 0x83:                                       // motor angle, level per axis
                for (int a = 1; a <= 3; a++) {
                    gimbalReply(0x80 | a, 0x83, 30 + a, 60 + a);
                }
                break;
            case 0x40: gimbalReply(b4, 0x40, 2, 0, -3, -1, 1, 0); break;     // still: small int16 LE
            case 0x41: {                                                    // axis step readings
                int step = p.length > 2 ? p[2] : 1;
                int[] v = {100, 100, 100};
                v[(step - 1) / 2 % 3] = (step % 2 == 1 ? -1001 : 1001);            // -X, +X, -Y, +Y, -Z, +Z
                gimbalReply(b4, 0x41, v[0] & 0xFF, v[0] >> 8 & 0xFF, v[1] & 0xFF, v[1] >> 8 & 0xFF,
                        v[2] & 0xFF, v[2] >> 8 & 0xFF);
                break;
            }
            case 0x9C: {                                                    // serial, 16 bytes
                int[] sn = new int[18];
                sn[0] = b4;
                sn[1] = 0x9C;
                for (int i = 0; i < 16; i++) {
                    sn[2 + i] = "FAKEGIMBAL000001".charAt(i);
                }
                gimbalReply(sn);
                break;
            }
            case 0x34: gimbalReply(b4, 0x34, 0, 0, 1, 2); break;            // version 2.1
            case 0xE0:                                                      // upgrade header taken
                gimbalReply(b4, 0xE0, 0xFF);
                if (!pulling && p.length >= 10 && (p[2] & 0xFF) == 0x93) {
                    pulling = true;
                    frameCounts = new int[]{p[7] & 0xFF, p[8] & 0xFF, p[9] & 0xFF};
                    gimbalReply(1, 0xE3, 0);
                }
                break;
            case 0xE3: {                                                    // a pulled frame came
                int image = b4 & 0x7F;
                int index = p[2] & 0xFF;
                if (!pulling || image < 1 || image > 3 || p.length < 5) {
                    break;
                }
                firmware[image - 1].write(p, 5, p.length - 5);
                if (index < frameCounts[image - 1]) {
                    gimbalReply(image, 0xE3, index + 1);
                } else if (image < 3) {
                    gimbalReply(image + 1, 0xE3, 0);
                } else {
                    pulling = false;
                    upgraded = true;
                }
                break;
            }
            default: gimbalReply(b4, cmd); break;                           // setters and the rest: echo
        }
    }
}
