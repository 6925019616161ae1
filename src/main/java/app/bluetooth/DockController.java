/*
 * Keeps one dock link and one remote link, each a BluetoothController taken from AppController,
 * and drives them from the UI with connect toggles, reconnects, fixed commands and ISP updates.
 * Scanning fills foundDevices through the LE callback while a ScanTask thread turns it into dock
 * and remote entry lists. A timed chain on handler (startScanTask, then restartScanTask, then
 * checkDevicesTask, then the connect tasks) scans briefly, then connects the addresses saved in
 * the "TorroDor" preferences or starts a new scan. Packet handlers keep version, vertical-limit,
 * hold and ISP-progress state in fields that the feature checks read later. initBluetooth must run
 * before any scanning or connect call.
 */
package app.bluetooth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import app.device.DeviceReport;
import app.device2.DeviceModelChecker;
import com.torrodor.application.AppController;
import com.torrodor.lib.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Owns the two BLE links, one to the dock and one to the remote, each held in its own
 * BluetoothController. It scans, reconnects to the addresses saved under "Select_Dock_Address" and
 * "Select_Remote_Address" in the "TorroDor" preferences, and turns 6-byte packets from either
 * link into integer event codes for the UI listeners.
 */
public class DockController {
    /**
     * Public name tables for docks and for remotes; "Gimbal-Dock" appears in both arrays.
     */
    public static final String[] dockNames = {"FieBot-Dock", "FieBot-Dock2L", "FieBot-Dock2", "FieBot-DockL1", "FieBot-DockL1-CN", "Genie-Dock", "GenieIR-Dock", "Genie-Dock3", "Genie-AFu2",  "A-Fu", "Gimbal-Dock", "Gimbal-Dock2", "AFI", "SwiftCam-Live", "RK-S8", "SP-G6", "wewow", "sunfly", "SUNFLY", "AFI-V3", "PinChuang", "GIMBAL_22", "Gimbal-D1", "Genie-Dock2", "X Selfie-Dock", "Picbot-Dock", "Picbot-Dock-BLE", " Picbot-Dock-BLE", "FM360-Dock", "S-photo-S", "SP-G7", "Stick-Robot", "WONEW BR17-BLE", "Wonew BR17-BLE", "BR7-BLE", "Selfie_Stick_BLE", "Stick-RobotS", "i-Smile_BLE", "Smart SelfieStick", "ZMO-GIMBAL"};
    public static final String[] remoteNames = {"FieBot-Rmt", "FieBot-Rmt2", "Genie-Rmt", "Gimbal-Remote", "Gimbal-Dock"};
    /**
     * Opened lazily on the "bleNameAddress" preferences and shared by getDeviceName and
     * saveDeviceName, mapping a MAC address to the last name saved for it; it is static, so every
     * instance uses the same cache.
     */
    private static SharedPreferences nameCache = null;
    /**
     * Set by initBluetooth from the FEATURE_BLUETOOTH_LE check; being static, it holds the result
     * of the most recent call from any instance.
     */
    public static boolean bleSupported = false;
    private SharedPreferences prefs;
    private BluetoothController dockConnection;
    private BluetoothController remoteConnection;
    /**
     * A new updater is built by each startDockIsp; the dock packet handler passes it every
     * commandCode145 reply and stops it 1500 ms after the dock reports its ISP finished.
     */
    private AssetTransfer dockIspUpdater; //ISP模組更新
    private AssetTransfer remoteIspUpdater; //ISP模組更新
    /**
     * Bound to the looper of the thread that builds the controller; carries the 100 ms reconnect
     * delay, the ISP stop delays and the remote handshake delay, none of which cancelTasks
     * removes.
     */
    private Handler uiHandler;
    Activity activity;
    private BluetoothManager bluetoothManager;
    /**
     * 用來解決dock.remote連線對應的bluetoothAdapter
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * 0 while the dock is inside its vertical range, 1 after it reports reaching the upper
     * vertical limit, 2 after the lower limit; only the dock packet handler changes it.
     */
    public int dockLimitState = 0;
    /**
     * Holds the saved dock address only when startScan found that dock already connected and put
     * it into foundDevices; it is reset to empty at the start of every scan.
     */
    private String dockAddress = "";
    private String remoteAddress = "";
    /**
     * Taken from byte 4 of the version reply, so it lies between 0 and 255; isDockFeatureA needs
     * at least 35 and isDockFeatureB at least 20.
     */
    public int dockVersion = 0;
    /**
     * Read from byte 5 of the commandCode41 reply, and only while isDockFeatureB holds; otherwise
     * it keeps its last value.
     */
    private int dockSubVersion = 0;
    /**
     * Byte 3 of the version reply as two uppercase hex digits, so byte 0xFD gives "FD", the id
     * both feature checks require; dockFirmwareByte keeps the raw byte, which is sent back over
     * the link after an ISP finishes.
     */
    public String dockFirmwareId;
    public byte dockFirmwareByte;
    /**
     * Set to true when the dock reports the hold (commandCode18Variant1) and back to false when it
     * reports the release (commandCode18Variant2), while isDockFeatureA holds.
     */
    private boolean dockStateFlag = false;

    /**
     * Byte 4 of the commandCode55 reply; with remote id "FD", any value below 176 raises event 90.
     */
    public int remoteVersion = 0;
    public String remoteFirmwareId;
    public byte remoteFirmwareByte;
    /**
     * Every device seen since the last startScan, at most once per address; it is created only by
     * initBluetooth, grows on the UI thread through leScanCallback, and is read by ScanTask and
     * checkDevicesTask.
     */
    ArrayList<BluetoothDevice> foundDevices;
    /**
     * ScanTask replaces these lists with new ones every 250 ms while scanning, so callers must
     * reread the fields instead of keeping the list they got earlier.
     */
    public List<DeviceEntry> dockEntries;
    public List<DeviceEntry> remoteEntries;
    /**
     * Resolved from the saved addresses by checkDevicesTask and handed to connect by the connect
     * tasks.
     */
    private BluetoothDevice selectedDockDevice = null;
    private BluetoothDevice selectedRemoteDevice = null;
    /**
     * Set by checkDevicesTask when a saved address is among foundDevices; each connect task
     * connects only when its flag is true.
     */
    private boolean dockFound = false;
    private boolean remoteFound = false;
    private DockEventListener connectionListener;
    private ScanListener scanListener;

    /**
     * Stops scanning, starts a connection on the given controller and gives it the advertised or
     * cached name, then optionally saves the address under prefKey. It reports true to listener as
     * soon as connect has been issued, without waiting for any link state. It needs
     * bluetoothAdapter from initBluetooth, and getRemoteDevice throws if address is not a valid
     * Bluetooth address.
     */
    private void connectDevice(String address, final ConnectResultListener listener, boolean save, String prefKey, BluetoothController controller, String roleType) {
        stopScan();
        BluetoothAdapter adapter = bluetoothAdapter;
        final BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(address);
        controller.connect(bluetoothDevice, roleType);
        // An empty name leaves the controller's selected name as it was.
        String deviceName = getDeviceName(activity, bluetoothDevice);
        if (!TextUtils.isEmpty(deviceName)) {
            controller.setSelectedName(deviceName);
        }
        if (save) {
            PrefUtils.savePreference(activity, "TorroDor", prefKey, address, false);
        }
        if (listener != null) {
            listener.onResult(true);
        }
    }

    /**
     * Acts as a toggle on the address saved under prefKey. Choosing the saved device while it is
     * connected disconnects and closes it, clears the saved address and reports false; choosing it
     * while it is disconnected reconnects without saving again. Choosing a different device drops
     * any current link, clears the saved address and connects the new one 100 ms later, saving it;
     * with nothing saved it connects and saves at once.
     */
    private void connectIfSaved(DeviceEntry entry, final ConnectResultListener listener, BluetoothController controller, final String prefKey, String roleType) {
        final String address = entry.address;
        String savedAddress = prefs.getString(prefKey, "");
        if (savedAddress.length() > 0) {
            if (address.equals(savedAddress)) {
                if (controller.connected) {
                    controller.setSelectedName("");
                    controller.disconnectGatt();
                    controller.closeGatt();
                    PrefUtils.savePreference(activity, "TorroDor", prefKey, "", false);
                    if (listener != null) {
                        listener.onResult(false);
                    }
                } else {
                    connectDevice(address, listener, false, prefKey, controller, roleType);

                }
            } else {
                if (controller.connected) {
                    controller.setSelectedName("");
                    controller.disconnectGatt();
                    controller.closeGatt();
                    PrefUtils.savePreference(activity, "TorroDor", prefKey, "", false);
                    // The 100 ms delay puts the new connection after the close; it runs on
                    // uiHandler, so cancelTasks cannot cancel it.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectDevice(address, listener, true, prefKey, controller, roleType);
                        }
                    }, 100);
                } else {
                    connectDevice(address, listener, true, prefKey, controller, roleType);
                }
            }
        } else {
            connectDevice(address, listener, true, prefKey, controller, roleType);
        }
    }


    /**
     * Prefers the advertised name, then the name cached for the MAC in "bleNameAddress", and
     * otherwise returns an empty string, which makes ScanTask skip the device.
     */
    public static String getDeviceName(Context context, BluetoothDevice device) {
        String deviceName = device.getName();
        if (!TextUtils.isEmpty(deviceName)) {
            return deviceName;
        }
        String mac = device.getAddress();
        if (nameCache == null) {
            nameCache = context.getSharedPreferences("bleNameAddress", Activity.MODE_PRIVATE);
        }
        return nameCache.getString(mac, "");
    }

    /**
     * Linear search by address, so one device is added at most once to a list during a ScanTask
     * pass; the list must hold DeviceEntry objects or the cast fails.
     */
    static boolean containsEntry(DockController controller, List entries, BluetoothDevice device) {
        int count = entries.size();
        String address = device.getAddress();
        for (int i = 0; i < count; i++) {
            if (address.equals(((DeviceEntry) entries.get(i)).address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares addresses rather than references, so a device reported again, or one that startScan
     * put in beforehand, is kept only once.
     */
    private boolean isFoundDevice(BluetoothDevice device) {
        int count = foundDevices.size();
        String name = device.getAddress();
        for (int i = 0; i < count; i++) {
            if (name.equals(foundDevices.get(i).getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a list entry with role "1" for a dock or "2" for a remote, the device address and the
     * name resolved by getDeviceName.
     */
    static DeviceEntry createEntry(DockController controller, BluetoothDevice device, String roleType) {
        DeviceEntry entry = new DeviceEntry();
        entry.role = roleType;
        entry.address = device.getAddress();
        entry.name = getDeviceName(controller.activity, device);
        boolean isSelectedAddress = false;
        if ("1".equals(roleType)) {
            if (controller.dockAddress.length() > 0) {
                isSelectedAddress = controller.dockAddress.equals(device.getAddress());
            }
        } else {
            if (controller.remoteAddress.length() > 0) {
                isSelectedAddress = controller.remoteAddress.equals(device.getAddress());
            }
        }
        return entry;
    }

    private void log(String message) {
        // 不輸出日誌
    }

    /**
     * Both controllers come from AppController's factory methods, so their lifetime and sharing
     * are decided there. The Handler fields are created here as well, so the constructor must run
     * on a thread that has a Looper, normally the UI thread.
     */
    public DockController(Activity activity) {
        this.activity = activity;
        prefs = this.activity.getSharedPreferences("TorroDor", Activity.MODE_PRIVATE);
        uiHandler = new Handler();
        dockEntries = new ArrayList<>();
        remoteEntries = new ArrayList<>();
        AppController factory = AppController.getInstance();
        dockConnection = factory.getDockBluetooth(activity);
        remoteConnection = factory.getRemoteBluetooth(activity);
    }


    /**
     * commit() writes synchronously, so a getDeviceName call that follows already sees the new
     * name.
     */
    public static void saveDeviceName(Context context, String name, String mac) {
        if (nameCache == null) {
            nameCache = context.getSharedPreferences("bleNameAddress", Activity.MODE_PRIVATE);
        }
        nameCache.edit().putString(mac, name).commit();
    }

    /**
     * 開始更新底座ISP模組
     */
    public void startDockIsp(AssetTransfer.TransferCallback listener) {
        // Reads the "PTR360D.bin" asset and sends it over the dock link; replies arrive through
        // the dock packet handler.
        dockIspUpdater = new AssetTransfer(activity, dockConnection, "PTR360D.bin");
        dockIspUpdater.setMessages("dockISPError", "Select_Dock_Address");
        dockIspUpdater.setListener(listener);
        dockIspUpdater.start();
    }

    /**
     * 開始更新遙控器ISP模組
     */
    public void startRemoteIsp(AssetTransfer.TransferCallback listener) {
        // The remote's ISP replies come through the remote packet handler, but its finish notice
        // arrives on the dock link, where the remote updater is stopped.
        remoteIspUpdater = new AssetTransfer(activity, remoteConnection, "PTR360R.bin");
        remoteIspUpdater.setMessages("remoteISPError", "Select_Remote_Address");
        remoteIspUpdater.setListener(listener);
        remoteIspUpdater.start();
    }

    /**
     * 重新連線
     */
    public void reconnect() {
        // Scanning stops first. A connected dock gets commandCode24 followed by the init command,
        // and a connected remote gets startRemote's commandCode51; links that are not connected
        // are left alone.
        stopScan();
        if (dockConnection != null) {
            if (dockConnection.connected) {
                dockConnection.writeCommand(CommandCodes.commandCode24);
                dockConnection.sendInitCommand();
            }
        }
        if (remoteConnection != null) {
            if (remoteConnection.connected) {
                startRemote();
            }
        }
    }

    /**
     * Does nothing until initBluetooth has set the adapter. Clearing scanning also ends the
     * ScanTask loop once its current 250 ms sleep is over.
     */
    public void stopScan() {
        if (bluetoothAdapter == null) {
            return;
        }
        scanning = false;
        if (scanListener != null) {
            scanListener.onScanStateChanged(scanning);
        }
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    /**
     * Removes only the seven named runnables from handler; the anonymous delayed runnables posted
     * by the packet handlers, and everything on uiHandler, stay queued.
     */
    public void cancelTasks() {
        handler.removeCallbacks(startScanTask);
        handler.removeCallbacks(restartScanTask);
        handler.removeCallbacks(checkDevicesTask);
        handler.removeCallbacks(connectRemoteTask);
        handler.removeCallbacks(connectDockTask);
        handler.removeCallbacks(scanFinishedTask);
        handler.removeCallbacks(stopConnectTask);
    }

    /**
     * Role "1" and the dock preference key steer connectIfSaved's toggle onto the dock controller;
     * connectRemote does the same with role "2".
     */
    public void connectDock(DeviceEntry entry, ConnectResultListener listener) {
        connectIfSaved(entry, listener, dockConnection, "Select_Dock_Address", "1");
    }

    public void connectRemote(DeviceEntry entry, ConnectResultListener listener) {
        connectIfSaved(entry, listener, remoteConnection, "Select_Remote_Address", "2");
    }

    /**
     * Disconnects both links without closing them, unlike disconnectDock and stopRemote, which
     * also close.
     */
    public void disconnectGatts() {
        if (dockConnection != null) {
            dockConnection.disconnectGatt();
        }
        if (remoteConnection != null) {
            remoteConnection.disconnectGatt();
        }
    }

    public void disconnectDock() {
        if (dockConnection != null) {
            dockConnection.disconnectGatt();
            dockConnection.closeGatt();
        }
    }

    /**
     * Unlike sendDockCommandR, the E, N, M and O commands are written without checking connected.
     */
    public void sendDockCommandE() {
        if (dockConnection != null) {
            dockConnection.writeCommand(CommandCodes.commandCode44Variant1);
        }
    }


    /**
     * Sends the init command only to a connected dock; reconnect sends the same command after
     * commandCode24.
     */
    public void sendDockCommandR() {
        if (dockConnection != null) {
            if (dockConnection.connected) {
                dockConnection.sendInitCommand();
            }
        }
    }

    public void sendDockCommandN() {
        if (dockConnection != null) {
            dockConnection.writeCommand(CommandCodes.commandCode22);
        }
    }

    public void sendDockCommandM() {
        if (dockConnection != null) {
            dockConnection.writeCommand(CommandCodes.commandCode23);
        }
    }

    public void sendDockCommandO() {
        if (dockConnection != null) {
            dockConnection.writeCommand(CommandCodes.commandCode24);
        }
    }

    /**
     * The plug-in camera's stream starts on a biaxial dock (RtspStartTask): the dock is told to
     * hold (commandCode18Variant1), as the camera screens' face tracking starts with a dock.
     */
    public void startWithDevice() {
        if (dockConnection != null) {
            dockConnection.sendToggle(true);
        }
    }

    /** The stream starts without a biaxial dock: the hold is released (commandCode18Variant2). */
    public void startWithoutDevice() {
        if (dockConnection != null) {
            dockConnection.sendToggle(false);
        }
    }

    /**
     * 取得手機藍芽配接卡
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter == null ? null : bluetoothAdapter;
    }

    public ArrayList<BluetoothDevice> getFoundDevices() {
        return foundDevices;
    }


    /**
     * Closes both GATT connections without disconnecting them first.
     */
    public void stopConnections() {
        if (dockConnection != null) {
            dockConnection.closeGatt();
        }
        if (remoteConnection != null) {
            remoteConnection.closeGatt();
        }
    }

    /**
     * 取得底座連接回馈
     */
    public BluetoothController getDockConnection() {
        return dockConnection;
    }

    public int getDockSubVersion() {
        return dockSubVersion;
    }


    /**
     * 取得遙控器連接內容
     */
    public BluetoothController getRemoteConnection() {
        return remoteConnection;
    }

    /**
     * Without BLE support, bluetoothAdapter and foundDevices stay null, so this must succeed
     * before startScan, setScanning or any connect call. getAdapter can return null on hardware
     * without Bluetooth, which isBluetoothReady checks.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean initBluetooth() {
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bleSupported = false;
        } else {
            bleSupported = true;
        }
        if (bleSupported) {
            bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            foundDevices = new ArrayList<>();
        }
        return bleSupported;
    }

    /**
     * True only after initBluetooth found BLE support and got a non-null adapter.
     */
    public boolean isBluetoothReady() {
        if (bleSupported) {
            return bluetoothAdapter != null;
        }
        return false;
    }

    /**
     * 底座是否連接狀態
     */
    public boolean isDockConnected() {
        if (dockConnection != null) {
            return dockConnection.connected;
        }
        return false;
    }

    public boolean isDockFlag() {
        return dockStateFlag;
    }

    /**
     * Needs a version reply with id "FD", a version of at least 35, and a dock that
     * DeviceModelChecker does not class as a gimbal dock. For example, version byte 0x23 gives 35
     * and passes, while 0x22 gives 34 and fails. Before any version reply dockFirmwareId is null,
     * so the result is false.
     */
    public boolean isDockFeatureA() {
        if ("FD".equals(dockFirmwareId) && dockVersion >= 35 && DeviceModelChecker.isGimbalDockDevice(dockConnection) == false) {
            return true;
        }
        return false;
    }

    /**
     * Same test as isDockFeatureA with threshold 20: version 0x14, which is 20, passes B but not
     * A, and every dock that passes A also passes B.
     */
    public boolean isDockFeatureB() {
        if ("FD".equals(dockFirmwareId) && dockVersion >= 20 && DeviceModelChecker.isGimbalDockDevice(dockConnection) == false) {
            return true;
        }
        return false;
    }

    /**
     * 遙控器是否連接狀態
     */
    public boolean isRemoteConnected() {
        if (remoteConnection != null) {
            return remoteConnection.connected;
        }
        return false;
    }

    /**
     * Disconnects and then closes the remote link; the remote state wrapper also calls it on state
     * 0.
     */
    public void stopRemote() {
        if (remoteConnection != null) {
            remoteConnection.disconnectGatt();
            remoteConnection.closeGatt();
        }
    }

    /**
     * Writes commandCode63 only while connected; the remote init handler writes the same code
     * itself.
     */
    public void sendRemoteCommandQ() {
        if (remoteConnection != null) {
            if (remoteConnection.connected) {
                remoteConnection.writeCommand(CommandCodes.commandCode63);
            }
        }
    }

    /**
     * Writes commandCode58 whether or not the remote is connected.
     */
    public void sendRemoteCommandM() {
        if (remoteConnection != null) {
            remoteConnection.writeCommand(CommandCodes.commandCode58);
        }
    }

    /**
     * 遥控器开始
     */
    public void startRemote() {
        if (remoteConnection != null) {
            remoteConnection.writeCommand(CommandCodes.commandCode51);
        }
    }

    /**
     * 通知掃描開始並重新掃描
     */
    private Runnable scanFinishedTask = new Runnable() {
        @Override
        public void run() {
            // Each automatic rescan reuses the scanListener field, so the listener given to the
            // last startScan keeps receiving updates across cycles.
            if (scanListener != null) {
                scanListener.onScanStarted();
            }
            startScan(scanListener);
        }
    };

    /**
     * ScanTask uses this as its loop condition, so setting it false ends the list-building thread.
     */
    boolean scanning = false;

    /**
     * 正在扫描
     */
    public void startScan(ScanListener listener) {
        // foundDevices and bluetoothAdapter come from initBluetooth, which must have succeeded.
        // Results of the last scan are dropped, then a saved dock or remote whose link is
        // connected is put back into foundDevices so that it stays in the lists, and its address
        // is recorded for createEntry.
        this.scanListener = listener;
        foundDevices.clear();
        dockEntries.clear();
        remoteEntries.clear();
        dockAddress = "";
        remoteAddress = "";
        // bluetoothReady is true only for a saved dock address whose link reports connected.
        boolean bluetoothReady = this.prefs.getString("Select_Dock_Address", "").length() > 0 && dockConnection.connected != false;
        if (bluetoothReady) {
            String address = this.prefs.getString("Select_Dock_Address", "");
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            foundDevices.add(device);
            dockAddress = address;
        }
        if (this.prefs.getString("Select_Remote_Address", "").length() > 0 && remoteConnection.connected != false) {
            String address = this.prefs.getString("Select_Remote_Address", "");
            BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
            foundDevices.add(device);
            remoteAddress = address;
        }
        scanning = true;
        if (listener != null) {
            listener.onScanStateChanged(scanning);
        }

        // The LE callback fills foundDevices, while a new ScanTask thread rebuilds the entry lists
        // every 250 ms until scanning turns false.
        bluetoothAdapter.startLeScan(leScanCallback);
        new Thread(new ScanTask(this, listener)).start();
    }


    /**
     * 藍芽回调
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Results are posted to the UI thread, so foundDevices changes only there; a device
            // whose address is already listed is ignored.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFoundDevice(device) != true) {
                        foundDevices.add(device);
                    }
                }
            });
        }
    };


    /**
     * Runs the scan-and-connect chain; as a field initializer it binds to the looper of the thread
     * that builds the controller.
     */
    private Handler handler = new Handler();
    /**
     * First step of the chain: it tells connectionListener the dock is ready and scans for 500 ms,
     * after which restartScanTask stops the scan and runs checkDevicesTask 500 ms later.
     */
    private Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onDockReady();
            }
            setScanning(true);
            handler.postDelayed(restartScanTask, 500);
        }
    };


    /**
     * Starts or stops the LE scan and reports the new state. Unlike startScan, it neither clears
     * foundDevices nor starts a ScanTask, so only a ScanTask that is still looping rebuilds the
     * entry lists.
     */
    public void setScanning(boolean active) {
        if (active == true) {
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        if (scanListener != null) {
            scanListener.onScanStateChanged(scanning);
        }
    }

    private Runnable restartScanTask = new Runnable() {
        @Override
        public void run() {
            setScanning(false);
            handler.postDelayed(checkDevicesTask, 500);
        }
    };


    /**
     * Chooses the next step after a short scan, based on which addresses are saved, whether they
     * parse as Bluetooth addresses and whether they were seen.
     */
    private Runnable checkDevicesTask = new Runnable() {
        private boolean dockError = false;
        private boolean remoteError = false;

        @Override
        public void run() {
            // Found and error flags start false on every run, so only this run's lookups drive the
            // branches below.
            dockFound = false;
            remoteFound = false;
            dockError = false;
            remoteError = false;
            String dockAddr = prefs.getString("Select_Dock_Address", "");
            String remoteAddr = prefs.getString("Select_Remote_Address", "");
            BluetoothAdapter adapter = getBluetoothAdapter();
            // getRemoteDevice throws IllegalArgumentException for an unsaved or malformed address;
            // the exception is recorded as an error flag instead of ending the run.
            try {
                selectedDockDevice = adapter.getRemoteDevice(dockAddr);
            } catch (IllegalArgumentException e) {
                log("dock error:" + e);
                dockError = true;
            }
            try {
                selectedRemoteDevice = adapter.getRemoteDevice(remoteAddr);
            } catch (IllegalArgumentException e) {
                log("remote error:" + e);
                remoteError = true;
            }

            List<BluetoothDevice> devices = getFoundDevices();
            // With no devices seen, stopConnectTask fires at once and a new scan begins 500 ms
            // later. When devices were seen, the saved-address combination below sets the
            // schedule, and with neither address saved nothing is scheduled and the chain ends.
            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    BluetoothDevice device = devices.get(i);
                    if (selectedDockDevice != null) {
                        if (device.getAddress().equals(selectedDockDevice.getAddress())) {
                            dockFound = true;
                        }
                    }
                    if (selectedRemoteDevice != null) {
                        if (device.getAddress().equals(selectedRemoteDevice.getAddress())) {
                            remoteFound = true;
                        }
                    }
                }
                // Both saved: if both are invalid, it signals stop and rescans after 500 ms; if
                // only the remote is invalid, the dock connects at 500 ms; if only the dock is
                // invalid, the remote connects at 500 ms and stop is signalled at 1000 ms; if both
                // are valid, the remote connects at 500 ms and the dock at 1500 ms, a second
                // apart.
                if (dockAddr.length() > 0 && remoteAddr.length() > 0) {
                    if (dockError && remoteError) {
                        handler.post(stopConnectTask);
                        handler.postDelayed(scanFinishedTask, 500);
                    } else if (dockError == false && remoteError) {
                        handler.postDelayed(connectDockTask, 500);
                    } else if (dockError && remoteError == false) {
                        handler.postDelayed(connectRemoteTask, 500);
                        handler.postDelayed(stopConnectTask, 1000);
                    } else {
                        handler.postDelayed(connectRemoteTask, 500);
                        handler.postDelayed(connectDockTask, 1500);
                    }
                } else if (dockAddr.length() > 0 && remoteAddr.length() == 0) {

                    // Only a dock saved: an invalid address reports through scheduleDockConnect
                    // and rescans after 1 s, while a valid one is handed to connectDockTask at 500
                    // ms.
                    if (dockError) {
                        scheduleDockConnect(DockController.this, connectionListener, scanListener);
                    } else {
                        handler.postDelayed(connectDockTask, 500);
                    }
                } else if (dockAddr.length() == 0 && remoteAddr.length() > 0) {
                    // Only a remote saved: a valid address connects the remote at 500 ms and runs
                    // connectDockTask at 1000 ms, which connects only if dockFound was set and
                    // otherwise takes the scheduleDockConnect path with a rescan 1 s later.
                    if (remoteError) {
                        scheduleRemoteConnect(DockController.this, connectionListener, scanListener);
                    } else {
                        handler.post(stopConnectTask);
                        handler.postDelayed(connectRemoteTask, 500);
                        handler.postDelayed(connectDockTask, 1000);
                    }
                } else if (dockAddr.length() == 0 && remoteAddr.length() == 0) {

                }
            } else {
                handler.post(stopConnectTask);
                handler.postDelayed(scanFinishedTask, 500);
            }

        }
    };

    /**
     * Used when the dock cannot be connected: it signals stop, reports onConnectResult(true), and
     * restarts scanning 1 s later through scanFinishedTask, which reuses the scanListener field.
     */
    static void scheduleDockConnect(DockController modelDCObject, DockEventListener listener, ScanListener scanListener) {
        modelDCObject.handler.post(modelDCObject.stopConnectTask);
        if (listener != null) {
            listener.onConnectResult(true);
        }
        modelDCObject.handler.postDelayed(modelDCObject.scanFinishedTask, 1000);
    }

    /**
     * Same as scheduleDockConnect, but for the remote, reporting through onRemoteResult(true).
     */
    static void scheduleRemoteConnect(DockController modelDCObject, DockEventListener listener, ScanListener scanListener) {
        modelDCObject.handler.post(modelDCObject.stopConnectTask);
        if (listener != null) {
            listener.onRemoteResult(true);
        }
        modelDCObject.handler.postDelayed(modelDCObject.scanFinishedTask, 1000);
    }

    /**
     * An already connected dock is left alone. A disconnected dock that was seen gets a connect
     * attempt, onConnectResult(false) right away and stopConnectTask 2250 ms later. A dock that
     * was not seen leads to scheduleDockConnect and a rescan.
     */
    private Runnable connectDockTask = new Runnable() {
        @Override
        public void run() {
            if (dockFound) {
                if (dockConnection.connected != false) {

                } else {
                    dockConnection.connect(selectedDockDevice, "1");
                    handler.postDelayed(stopConnectTask, 2250);
                    if (connectionListener != null) {
                        connectionListener.onConnectResult(false);
                    }
                }
            } else {
                scheduleDockConnect(DockController.this, connectionListener, scanListener);
            }
        }
    };

    /**
     * Connects only a remote that was seen and is not yet connected; otherwise it does nothing and
     * schedules no rescan.
     */
    private Runnable connectRemoteTask = new Runnable() {
        @Override
        public void run() {
            {
                if (remoteFound) {
                    if (!remoteConnection.connected) {
                        remoteConnection.connect(selectedRemoteDevice, "2");
                    }
                }
            }
        }
    };

    /**
     * Only notifies onStopDone; it stops nothing itself.
     */
    private Runnable stopConnectTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onStopDone();
            }
        }
    };

    /**
     * Wraps the caller's listener so that state 0 first disconnects and closes the dock GATT and
     * then forwards the state; setDockStateListener installs the same wrapper.
     */
    public void setDockConnectListener(final BluetoothController.StateListener listener) {
        if (dockConnection != null) {
            dockConnection.setStateListener(new BluetoothController.StateListener() {
                public void onStateChanged(int state) {
                    if (state == 0) {
                        disconnectDock();
                    }
                    if (listener != null) {
                        listener.onStateChanged(state);
                    }
                }
            });
        }
    }

    public void setDockCommandListener(BluetoothController.ReadyListener listener) {
        if (dockConnection != null) {
            dockConnection.setReadyListener(listener);
        }
    }

    private PacketListener dockListener;

    /**
     * A null listener is ignored, and dockConnection must be non-null because it is used without a
     * check. Null packets, and packets that arrive while the activity is finishing, are dropped.
     * The rest are handled on the UI thread, where isPacketHandled can claim a packet before any
     * mapping is done.
     */
    public void setDockPacketListener(PacketListener listener) {
        if (listener == null) {
            return;
        }
        dockListener = listener;
        dockConnection.setDockListener(new BluetoothController.DockDataListener() {
            public void onData(final byte[] data) {
                if (data == null) {
                    return;
                }
                if ((activity != null) && (activity.isFinishing() != true)) {

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (dockListener != null) {
                                if (dockListener.isPacketHandled(data) == true) {
                                    return;
                                }
                            }

                            // Packets of any other length reach no branch and raise no event.
                            if (data.length != 6) {
                                return;
                            }
                            // 依封包內容轉成事件代碼通知 dockListener
                            byte[] tag = Arrays.copyOf(data, 3);
                            // Branches either test the whole packet (matches with data) or only
                            // its first three bytes (tag); in the second case bytes 3 to 5 carry
                            // values such as the firmware id, version, sub-version or a mode
                            // index. The first branch that matches wins.
                            if (CommandCodes.matches(data, CommandCodes.commandCode3)) {
                                log("dock初始化完成");
                                // Event 301 is raised only while the dock link reports connected.
                                if (((dockConnection) != null && (dockConnection.connected))) {
                                    dockListener.onPacket(301, data);
                                }

                            } else if (CommandCodes.matches(tag, CommandCodes.commandCode5)) {// 開始初始化完成
                                log("DOCK_SERV_START_INIT_DONE");
                                // One second later, event 300 fires only if both the dock and the
                                // remote are connected by then; the version query sent right away
                                // is answered through the commandCode7 branch.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (((dockConnection) != null && (dockConnection.connected))) {
                                            if (((remoteConnection) != null && (remoteConnection.connected))) {
                                                dockListener.onPacket(300, data);
                                            }
                                        }
                                    }
                                }, 1000);
                                log("版本查詢");
                                dockConnection.sendVersionQuery();
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode11)) {// ISP開始回復
                                log("DOCK_SERV_ISP_START_ACK");
                                String dockAdd = prefs.getString("Select_Dock_Address", "");
                                // The flag key is "dockISPisUpdate" followed by the saved dock
                                // address, so each dock has its own in-progress flag; while it is
                                // true, commandCode145 replies raise event 250, and commandCode158
                                // clears it.
                                PrefUtils.savePreference(activity, "TorroDor", "dockISPisUpdate".concat(dockAdd), true, false);
                                dockListener.onPacket(240, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode14)) // 傾斜校正完成
                            {
                                log("DOCK_SERV_TILT_CORRECTION_DONE");
                                dockListener.onPacket(200, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode42))
                            {
                                dockListener.onPacket(210, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode46)) // IR模式初始化
                            {
                                log("DOCK_SERVER_IR_DONE");
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode49)) {// 進入上垂直極限
                                log("進入上垂直極限");
                                dockLimitState = 1;
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode49Variant1)) {// 進入下垂直極限
                                log("進入下垂直極限");
                                dockLimitState = 2;
                            } else if (CommandCodes.matches(tag, CommandCodes.commandCode50)) {// 離開垂直極限
                                log("離開垂直極限");
                                dockLimitState = 0;
                            } else if (CommandCodes.matches(tag, CommandCodes.commandCode7)) {

                                log("------------------------get dock ver-----------------------------");
                                // Event 260 is delivered before the fields below change, so a
                                // listener reading dockVersion inside that call still sees the
                                // value from the previous reply.
                                dockListener.onPacket(260, data);
                                dockFirmwareByte = data[3];
                                // %02X on a byte gives its unsigned value as two uppercase hex
                                // digits, so 0xFD gives "FD" and 0x23 gives "23", which parseInt
                                // with radix 16 turns into 35.
                                dockFirmwareId = String.format("%02X", data[3]);
                                String tempDockVer = String.format("%02X", data[4]);
                                dockVersion = Integer.parseInt(tempDockVer, 16);

                                log("16(Hex):" + tempDockVer + "  10(Dec)=" + dockVersion);
                                log("FID_Dock:" + dockFirmwareId);
                                log("D_Ver:" + dockVersion);
                                DeviceReport.appendReport("FID_Dock:" + dockFirmwareId + "\n" + "D_Ver:" + dockVersion + "\n");
                                log("-----------------------------------------------------------------");
                                // An "FD" dock below version 16, that is bytes 0x00 to 0x0F, also
                                // raises event 220.
                                if (dockFirmwareId.equals("FD")) {
                                    if (dockVersion >= 0 && dockVersion < 16) {
                                        dockListener.onPacket(220, data);
                                    }
                                }

                                // Worked cases: version 0x0F raises 220 and writes nothing; 0x14,
                                // which is 20, writes commandCode69Variant1 only; 0x23, which is
                                // 35, writes it and, one second later, the hold command too.
                                if (isDockFeatureB())
                                {
                                    dockConnection.writeCommand(CommandCodes.commandCode69Variant1);
                                }

                                if (isDockFeatureA())
                                {

                                    // The check runs again after the delay because a later version
                                    // reply may have changed dockFirmwareId or dockVersion by
                                    // then.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isDockFeatureA())
                                            {
                                                dockConnection.writeCommand(CommandCodes.commandCode18Variant1);
                                            }
                                        }
                                    }, 1000);
                                }
                            } else if (CommandCodes.matches(tag, Arrays.copyOf(CommandCodes.commandCode41, 3))) {
                                // dockSubVersion changes only for feature-B docks, but event 267
                                // is raised in every case.
                                if (isDockFeatureB())
                                {
                                    var ver = String.format("%02X", data[5]);
                                    dockSubVersion = Integer.parseInt(ver, 16);
                                }
                                dockListener.onPacket(267, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode18Variant1)) {

                                if (isDockFeatureA()) {
                                    dockStateFlag = true;
                                }

                                // Events 268 and 269 are raised whether or not dockStateFlag
                                // changes.
                                dockListener.onPacket(268, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode18Variant2)) {
                                if (isDockFeatureA()) {
                                    dockStateFlag = false;
                                }
                                dockListener.onPacket(269, data);
                            } else if (Arrays.equals(tag, CommandCodes.commandCode145)) {// ISP開始更新
                                // Every commandCode145 reply goes to the dock updater if one has
                                // been started.
                                if (null != dockIspUpdater) {
                                    dockIspUpdater.handleResponse(data);
                                }
                                String dockAdd = prefs.getString("Select_Dock_Address", "");
                                if (prefs.getBoolean("dockISPisUpdate".concat(dockAdd), false)) {
                                    dockListener.onPacket(250, data);
                                }
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode158Variant1)) {// 遙控器 ISP結束(成功)
                                // The remote's ISP finish arrives on the dock link: it clears the
                                // remote's flag, sends remoteFirmwareByte over the remote link,
                                // and stops the remote updater 1500 ms later on uiHandler.
                                log("Remote ISP update finish");
                                String ISPremoteAdd = prefs.getString("Select_Remote_Address", "");
                                PrefUtils.savePreference(activity, "TorroDor", "remoteISPisUpdate".concat(ISPremoteAdd), false, false);
                                remoteConnection.sendCommandBytes(remoteFirmwareByte, 0);
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != remoteIspUpdater) {
                                            remoteIspUpdater.stop();
                                        }
                                    }
                                }, 1500);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode144Variant1)) {// 遙控器 ISP REQ
                                log("Remote ISP REQ");
                                // Delivered to remoteListener, so setRemotePacketListener must
                                // have been called before this packet arrives.
                                remoteListener.onPacket(91, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode158)) {// 底座 ISP結束(成功)
                                log("Dock ISP update finish");
                                // Mirror of the remote case for the dock: it clears the dock's
                                // flag, sends dockFirmwareByte back over the dock link and stops
                                // the dock updater after 1500 ms.
                                String ISPdockAdd = prefs.getString("Select_Dock_Address", "");
                                PrefUtils.savePreference(activity, "TorroDor", "dockISPisUpdate".concat(ISPdockAdd), false, false);
                                dockConnection.sendCommandBytes(dockFirmwareByte, 0);
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != dockIspUpdater)
                                            dockIspUpdater.stop();
                                    }
                                }, 1500);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode144)) // 底座 ISP REQ
                            {
                                log("Dock ISP REQ");
                                dockListener.onPacket(230, data);
                            } else if (Arrays.equals(tag, CommandCodes.commandCode161))
                            {
                                dockListener.onPacket(1000, data);
                            } else if (Arrays.equals(tag, CommandCodes.commandCode163))
                            {
                                dockListener.onPacket(1010, data);
                            } else if (Arrays.equals(tag, CommandCodes.commandCode165))
                            {
                                dockListener.onPacket(1020, data);
                            } else if (Arrays.equals(tag, CommandCodes.commandCode166))
                            {
                                // Byte 3 selects the event: zero gives 1030 and any other value
                                // gives 1035.
                                if (data[3] == 0x00) {
                                    dockListener.onPacket(1030, data);
                                } else {
                                    dockListener.onPacket(1035, data);
                                }
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode176))
                            {
                                dockListener.onPacket(1040, data);
                            } else if (Arrays.equals(tag, CommandCodes.commandCode95))
                            {
                                // Byte 3 values 0 to 7 map to events 271 to 278 (271 plus the
                                // value); any other value raises nothing.
                                var revPanVal = String.format("%02X", data[3]);
                                if (revPanVal.equals("00")) {
                                    dockListener.onPacket(271, data);
                                } else if (revPanVal.equals("01")) {
                                    dockListener.onPacket(272, data);
                                } else if (revPanVal.equals("02")) {
                                    dockListener.onPacket(273, data);
                                } else if (revPanVal.equals("03")) {
                                    dockListener.onPacket(274, data);
                                } else if (revPanVal.equals("04")) {
                                    dockListener.onPacket(275, data);
                                } else if (revPanVal.equals("05")) {
                                    dockListener.onPacket(276, data);
                                } else if (revPanVal.equals("06")) {
                                    dockListener.onPacket(277, data);
                                } else if (revPanVal.equals("07")) {
                                    dockListener.onPacket(278, data);
                                }
                            } else if (Arrays.equals(tag, CommandCodes.commandCode105))
                            {
                                dockListener.onPacket(261, data);
                            } else if (Arrays.equals(tag, CommandCodes.commandCode106))
                            {
                                dockListener.onPacket(262, data);
                            } else if (Arrays.equals(tag, CommandCodes.commandCode107))
                            {
                                dockListener.onPacket(263, data);
                            } else if (Arrays.equals(tag, CommandCodes.commandCode108))
                            {
                                dockListener.onPacket(264, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode208))
                            {
                                dockListener.onPacket(900, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode83))
                            {
                                dockListener.onPacket(400, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode84))
                            {
                                dockListener.onPacket(401, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode84Variant1))
                            {
                                dockListener.onPacket(402, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode85))
                            {
                                dockListener.onPacket(405, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode86))
                            {
                                dockListener.onPacket(403, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode89))
                            {
                                dockListener.onPacket(406, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode90))
                            {
                                dockListener.onPacket(404, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode91))
                            {
                                dockListener.onPacket(407, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode44))
                            {
                                dockListener.onPacket(408, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode94))
                            {
                                dockListener.onPacket(410, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode26))
                            {
                                dockListener.onPacket(105, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode26Variant1))
                            {
                                dockListener.onPacket(104, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode27Variant1))
                            {
                                dockListener.onPacket(266, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode27))
                            {
                                dockListener.onPacket(265, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode238Variant1))
                            {
                                dockListener.onPacket(310, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode238Variant3))
                            {
                                dockListener.onPacket(311, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode238Variant4))
                            {
                                dockListener.onPacket(312, data);
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * Installs the same state-0 disconnect wrapper as setDockConnectListener.
     */
    public void setDockStateListener(final BluetoothController.StateListener listener) {
        if (dockConnection != null) {
            dockConnection.setStateListener(new BluetoothController.StateListener() {
                public void onStateChanged(int state) {
                    if (state == 0) {
                        disconnectDock();
                    }
                    if (listener != null) {
                        listener.onStateChanged(state);
                    }
                }
            });
        }
    }

    private PacketListener wandListener;

    /**
     * 魔术棒资料传值
     */
    public void setWandPacketListener(PacketListener listener) {
        // Maps dock-link packets to the 800-range wand events and does none of the ISP, limit or
        // hold handling of setDockPacketListener; it uses dockConnection without a null check.
        wandListener = listener;
        dockConnection.setDockListener(new BluetoothController.DockDataListener() {
            public void onData(final byte[] data) {

                if (data == null) {
                    return;
                }
                if ((activity != null) && (activity.isFinishing() != true)) {
                    activity.runOnUiThread(new Runnable() {

                        public void run() {
                            if (wandListener != null) {
                                if (wandListener.isPacketHandled(data) == true) {
                                    return;
                                }
                            }
                            if (data.length != 6) {
                                return;
                            }
                            // 依封包內容轉成事件代碼通知 wandListener
                            byte[] tag = Arrays.copyOf(data, 3);
                            // Event 800 is raised only while the dock link reports connected.
                            if (CommandCodes.matches(data, CommandCodes.commandCode3)) {
                                log("wand初始化完成");
                                if (((dockConnection) != null && (dockConnection.connected))) {
                                    wandListener.onPacket(800, data);
                                }
                            } else if (CommandCodes.matches(tag, CommandCodes.commandCode5)) {// 開始初始化完成
                                log("DOCK_SERV_START_INIT_DONE");
                                // Event 801 is delayed one second, without the connection checks
                                // the dock handler makes before event 300.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        wandListener.onPacket(801, data);
                                    }
                                }, 1000);
                                log("版本查詢");
                                dockConnection.sendVersionQuery();

                            } else if (CommandCodes.matches(data, CommandCodes.commandCode42))
                            {
                                wandListener.onPacket(802, data);
                            } else if (CommandCodes.matches(tag, CommandCodes.commandCode7)) {
                                log("------------------------get dock ver-----------------------------");
                                // Updates the same firmware fields as the dock handler, but sends
                                // no follow-up commands, so the feature-A and feature-B writes do
                                // not happen here.
                                wandListener.onPacket(803, data);
                                dockFirmwareByte = data[3];
                                dockFirmwareId = String.format("%02X", data[3]);
                                String tempDockVer = String.format("%02X", data[4]);
                                dockVersion = Integer.parseInt(tempDockVer, 16);
                                log("16(Hex):" + tempDockVer + "  10(Dec)=" + dockVersion);
                                log("FID_Dock:" + dockFirmwareId);
                                log("D_Ver:" + dockVersion);

                                DeviceReport.appendReport("FID_Dock:" + dockFirmwareId + "\n" + "D_Ver:" + dockVersion + "\n");
                                log("-----------------------------------------------------------------");
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode83)) {
                                wandListener.onPacket(804, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode84)) {
                                wandListener.onPacket(805, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode85)) {
                                wandListener.onPacket(808, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode86)) {
                                wandListener.onPacket(806, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode89)) {
                                wandListener.onPacket(809, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode90)) {
                                wandListener.onPacket(807, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode91)) {
                                wandListener.onPacket(810, data);
                            } else if (CommandCodes.matches(data, CommandCodes.commandCode44)) {
                                wandListener.onPacket(811, data);
                            } else if (CommandCodes.matches(tag, CommandCodes.commandCode95)) {
                                // Only byte 3 values 0 and 1 map, giving 812 and 813.
                                var revPanVal = String.format("%02X", data[3]);
                                if (revPanVal.equals("00")) {
                                    wandListener.onPacket(812, data);
                                } else if (revPanVal.equals("01")) {
                                    wandListener.onPacket(813, data);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * On state 0 the remote link is disconnected and closed through stopRemote before the caller's
     * listener hears of it.
     */
    public void setRemoteConnectListener(final BluetoothController.StateListener listener) {
        if (remoteConnection != null) {
            remoteConnection.setStateListener(new BluetoothController.StateListener() {

                public void onStateChanged(int state) {
                    if (state == 0) {
                        stopRemote();
                    }
                    if (listener != null) {
                        listener.onStateChanged(state);
                    }
                }
            });
        }
    }

    public void setRemoteCommandListener(BluetoothController.ReadyListener listener) {
        if (remoteConnection != null) {
            remoteConnection.setReadyListener(listener);
        }
    }

    private PacketListener remoteListener;

    /**
     * A null listener is ignored. The finishing check runs before the packet is posted, while the
     * null and length checks run on the UI thread, and only 6-byte packets are mapped.
     */
    public void setRemotePacketListener(PacketListener listener) {
        if (listener == null) {
            return;
        }
        remoteListener = listener;
        remoteConnection.setRemoteListener(new BluetoothController.RemoteDataListener() {

            public void onData(final byte[] data) {
                if ((activity != null) && (activity.isFinishing() != true)) {

                    activity.runOnUiThread(new Runnable() {

                        public void run() {
                            if ((data != null) && (data.length > 0)) {

                                if (data.length != 6) {
                                    return;
                                }
                                // 依封包內容轉成事件代碼通知 remoteListener
                                byte[] tag = Arrays.copyOf(data, 3);
                                // On remote init it writes commandCode63 and raises event 92 at
                                // once, event 100 after 1 s on handler, and event 92 again after 3
                                // s on uiHandler together with the handshake query.
                                if (CommandCodes.matches(data, CommandCodes.commandCode100)) {
                                    log("remote初始化完成");
                                    remoteConnection.writeCommand(CommandCodes.commandCode63);
                                    remoteListener.onPacket(92, data);
                                    uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            remoteListener.onPacket(92, data);
                                            log("取得版本");
                                            remoteConnection.sendHandshakeQuery();
                                        }
                                    }, 3000);

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            remoteListener.onPacket(100, data);
                                        }
                                    }, 1000);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode31)) {// ISP開始回復
                                    log("REMO_SERV_ISP_START_ACK");
                                    String remoteAdd = prefs.getString("Select_Remote_Address", "");
                                    // The key is "remoteISPisUpdate" followed by the saved remote
                                    // address; it gates event 102 here and is cleared by the
                                    // finish packet seen on the dock link.
                                    PrefUtils.savePreference(activity, "TorroDor", "remoteISPisUpdate".concat(remoteAdd), true, false);
                                    remoteListener.onPacket(101, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode67)) // 搖控單步向上
                                {
                                    log("搖控單步向上");
                                    remoteListener.onPacket(70, data);

                                } else if (CommandCodes.matches(data, CommandCodes.commandCode68)) // 搖控單步向下
                                {
                                    log("搖控單步向下");
                                    remoteListener.onPacket(71, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode69)) // 搖控單步向左
                                {
                                    log("搖控單步向左");
                                    remoteListener.onPacket(72, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode70)) // 搖控單步向右
                                {
                                    log("搖控單步向右");
                                    remoteListener.onPacket(73, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode71)) // 搖控持續向上
                                {
                                    log("搖控持續向上");
                                    remoteListener.onPacket(74, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode72)) // 搖控持續向下
                                {
                                    log("搖控持續向下");
                                    remoteListener.onPacket(75, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode73)) // 搖控持續向左
                                {
                                    log("搖控持續向左");
                                    remoteListener.onPacket(76, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode74)) // 搖控持續向右
                                {
                                    log("搖控持續向右");
                                    remoteListener.onPacket(77, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode75)) // 搖控停止
                                {
                                    log("搖控停止");
                                    remoteListener.onPacket(78, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode83)) // 搖控拍照
                                {
                                    log("搖控拍照");
                                    remoteListener.onPacket(10, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode84)) // 搖控錄影
                                {
                                    log("搖控錄影");
                                    remoteListener.onPacket(20, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode85)) // 搖控單一縮小
                                {
                                    log("搖控單一縮小");
                                    remoteListener.onPacket(40, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode86)) // 搖控單一放大
                                {
                                    log("搖控單一放大");
                                    remoteListener.onPacket(30, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode89)) // 搖控連續縮小
                                {
                                    log("搖控連續縮小");
                                    remoteListener.onPacket(41, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode90)) // 搖控連續放大
                                {
                                    log("搖控連續放大");
                                    remoteListener.onPacket(31, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode91)) // 搖控縮放停止
                                {
                                    log("搖控縮放停止");
                                    remoteListener.onPacket(50, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode87)) // 遙控器IR(紅外線模式開啟)
                                {
                                    log("IR(紅外線模式開啟)");
                                    remoteListener.onPacket(60, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode88)) // 遙控器IR(紅外線模式關閉)
                                {
                                    log("IR(紅外線模式關閉)");
                                    remoteListener.onPacket(61, data);
                                } else if (CommandCodes.matches(tag, CommandCodes.commandCode55)) {

                                    log("------------------------get remote ver---------------------------");

                                    // Same hex parsing as for the dock: byte 0xAF gives 175 and,
                                    // with id "FD", raises 90, while 0xB0 gives 176 and raises
                                    // nothing.
                                    remoteFirmwareByte = data[3];
                                    remoteFirmwareId = String.format("%02X", data[3]);
                                    String tempChipVer = String.format("%02X", data[4]);
                                    remoteVersion = Integer.parseInt(tempChipVer, 16);

                                    log("16(Hex):" + tempChipVer + "  10(Dec)=" + remoteVersion);
                                    log("FID_Remo:" + remoteFirmwareId);
                                    log("R_Ver:" + remoteVersion);
                                    if (remoteFirmwareId.equals("FD")) {
                                        if (remoteVersion >= 0 && remoteVersion < 176) {
                                            remoteListener.onPacket(90, data);
                                        }
                                    }
                                    log("-----------------------------------------------------------------");

                                } else if (Arrays.equals(tag, CommandCodes.commandCode145)) {// ISP開始更新
                                    if (null != remoteIspUpdater) {
                                        remoteIspUpdater.handleResponse(data);
                                    }
                                    String remoteAdd = prefs.getString("Select_Remote_Address", "");
                                    if (prefs.getBoolean("remoteISPisUpdate".concat(remoteAdd), false)) {
                                        remoteListener.onPacket(102, data);
                                    }
                                } else if (Arrays.equals(tag, CommandCodes.commandCode93))
                                {
                                    // Byte 5 holds the mode chosen on the remote; it reaches the
                                    // dock only while the dock link is connected, otherwise the
                                    // press is dropped and no event is raised.
                                    var revIRGIMBtn = String.format("%02X", data[5]);
                                    log("gimbalChangeMode:" + revIRGIMBtn);
                                    if (dockConnection != null) {
                                        if (dockConnection.connected) {
                                            // 將模式值寫入第6個位元組後送往底座
                                            byte[] modeCommand = CommandCodes.gimbalChangeModeCommand;
                                            modeCommand[5] = data[5];
                                            dockConnection.writeCommand(modeCommand);
                                        }
                                    }

                                } else if (CommandCodes.matches(data, CommandCodes.commandCode26Variant1))
                                {
                                    remoteListener.onPacket(104, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode26))
                                {
                                    remoteListener.onPacket(105, data);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode27))
                                {
                                    remoteListener.onPacket(265, data);
                                }
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * onConnectResult and onRemoteResult come from the connect task and the schedule helpers,
     * onStopDone from stopConnectTask, and onDockReady from startScanTask.
     */
    public static abstract interface DockEventListener {

        public abstract void onConnectResult(boolean connected);

        public abstract void onRemoteResult(boolean connected);

        public abstract void onStopDone();

        public abstract void onDockReady();
    }

    /**
     * onDevicesUpdated receives the lists built by ScanTask on the UI thread, onScanStateChanged
     * follows each start or stop of scanning, and onScanStarted comes before each automatic
     * rescan.
     */
    public static abstract interface ScanListener {

        public abstract void onDevicesUpdated(List<DeviceEntry> docks, List<DeviceEntry> remotes);

        public abstract void onScanStateChanged(boolean scanning);

        public abstract void onScanStarted();
    }

    public static abstract interface ConnectResultListener {
        void onResult(boolean connected);
    }

    /**
     * A true result from isPacketHandled consumes a packet before any mapping; onPacket receives
     * the event code along with the raw 6-byte packet.
     */
    public static abstract interface PacketListener {

        public abstract boolean isPacketHandled(byte[] packet);

        public abstract void onPacket(int code, byte[] packet);
    }
}
