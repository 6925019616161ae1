/*
 * Runs a Bluetooth LE scan and sorts results into two maps, main-device matches and remote-control
 * matches, judged by DeviceModelChecker against configured addresses. startScan checks hardware
 * and adapter state, reports it through ScanListener on a Handler, then posts startScanTask at
 * least five seconds after the last stop. That task starts the adapter scan and a monitor thread.
 * onLeScan fills the maps, while the monitor each second re-records connected devices, expires
 * entries unseen for over three seconds and posts the maps to onDevicesUpdated. stopScan clears
 * the flag, stops the adapter scan and drops the handler.
 */
package app.analytics;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.torrodor.application.AppController;
import com.torrodor.lib.PrefUtils;

import app.bluetooth.BluetoothController;
import app.device2.DeviceModelChecker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BluetoothDeviceScanner implements BluetoothAdapter.LeScanCallback {

    public interface ScanListener {
        void onScanReady();

        /**
         * Receives the live concurrent maps rather than copies, so their contents can change while
         * the listener reads them.
         */
        void onDevicesUpdated(Map<String, BluetoothDevice> firstDevices,
                              Map<String, BluetoothDevice> secondDevices);

        /**
         * startScan sends (false, false, false) when the LE feature is missing and (true, true,
         * false) when the adapter is absent or disabled.
         */
        void onScanUnavailable(boolean hasLE, boolean hasAdapter, boolean isEnable);
    }

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Written from the scan callback and the monitor thread, hence concurrent maps; keys are
     * device addresses.
     */
    private Map<String, BluetoothDevice> firstDevices = new ConcurrentHashMap<>();
    private Map<String, BluetoothDevice> secondDevices = new ConcurrentHashMap<>();
    /**
     * Reference addresses handed to DeviceModelChecker; the constructor adds one.
     */
    private List<String> firstAddresses = new ArrayList<>();
    /**
     * Set by startScanTask and cleared by startScan and stopScan; the monitor loop and posted
     * runnables test it to stop work.
     */
    private boolean scanning = false;
    private ScanListener listener;
    private Activity activity;
    private Handler handler;
    /**
     * Prevents a second startLeScan until stopScan resets it.
     */
    private boolean scanStarted = false;
    /**
     * Static, so the five-second gap is measured across every scanner instance.
     */
    private static long lastScanStopTime;
    private Runnable startScanTask = new Runnable() {
        public void run() {
            if (!scanning) {
                scanning = true;
                if (!scanStarted) {
                    scanStarted = true;
                    bluetoothAdapter.startLeScan(BluetoothDeviceScanner.this);
                }
                // Only one monitor thread is started per task run; the thread clears this field
                // itself when it leaves the loop.
                if (scanThread == null) {
                    scanThread = new Thread(monitorTask);
                    scanThread.start();
                }
            }
        }
    };

    /**
     * Last record time per address; only addresses present here can be expired by the monitor
     * loop.
     */
    private Map<String, Long> lastSeenTimes = new ConcurrentHashMap<>();
    private Runnable monitorTask = new Runnable() {
        public void run() {
            while (scanning) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Read into a local because stopScan may null the field from another thread during
                // this pass.
                BluetoothAdapter adapter = bluetoothAdapter;
                if (!scanning || adapter == null || listener == null) {
                    scanThread = null;
                    continue;
                }

                // 主连接匹配
                BluetoothController bluetoothController = AppController.getInstance().getDeviceController(activity);
                if (bluetoothController != null && bluetoothController.connected) {
                    String connectAddress = PrefUtils.getSelectDockAddress(activity);
                    if (!TextUtils.isEmpty(connectAddress)) {
                        BluetoothDevice device = adapter.getRemoteDevice(connectAddress);
                        for (String address : firstAddresses) {
                            if (DeviceModelChecker.matchesDevice(activity, address, device)) {
                                recordFirstDevice(connectAddress, device);
                                break;
                            }
                        }
                    }
                }

                // 遥控连接匹配
                boolean hasRemote = false;
                // Remote matching applies only when some configured address is a model with remote
                // support; the loop stops at the first such address.
                for (String address : firstAddresses) {
                    hasRemote = DeviceModelChecker.isSupportedModel(address);
                    if (hasRemote) {
                        break;
                    }
                }
                if (hasRemote) {
                    bluetoothController = AppController.getInstance().getRemoteController(activity);
                    if (bluetoothController != null && bluetoothController.connected) {
                        String remoteAddress = activity.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).
                                getString("Select_Remote_Address", null);
                        if (!TextUtils.isEmpty(remoteAddress)) {
                            BluetoothDevice remoteDevice = adapter.getRemoteDevice(remoteAddress);
                            for (String address : firstAddresses) {
                                if (DeviceModelChecker.matchesRemoteDevice(activity, address, remoteDevice)) {
                                    recordSecondaryDevice(remoteAddress, remoteDevice);
                                    break;
                                }
                            }
                        }
                    }
                }

                // For example, an address last recorded at 10000 ms is removed from both maps at
                // the first pass after 13000 ms.
                if (lastSeenTimes.size() > 0) {
                    Iterator<Map.Entry<String, Long>> iterator = lastSeenTimes.entrySet().iterator();
                    long currentTime = System.currentTimeMillis();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Long> entry = iterator.next();
                        String address = entry.getKey();
                        if (currentTime - entry.getValue() > 3000) {
                            firstDevices.remove(address);
                            secondDevices.remove(address);
                            iterator.remove();
                        }
                    }
                }

                if (scanning && handler != null) {
                    // Runs on the handler's thread; scanning is checked again there because
                    // stopScan may run between posting and execution.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (scanning) {
                                listener.onDevicesUpdated(firstDevices, secondDevices);
                            }
                        }
                    });

                }
            }
            scanThread = null;
        }
    };
    private Thread scanThread;
    /**
     * Addresses that failed to match; later results from them without a name are skipped at the
     * top of onLeScan. An entry leaves only when that address later matches.
     */
    private ArrayList<String> devicesTab = new ArrayList<>();

    public BluetoothDeviceScanner(Activity activity, String firstAddress) {
        Executors.newSingleThreadExecutor();
        this.activity = activity;
        this.firstAddresses.add(firstAddress);
    }

    private void recordFirstDevice(String address, BluetoothDevice device) {
        firstDevices.put(address, device);
        lastSeenTimes.put(address, System.currentTimeMillis());
    }

    private void recordSecondaryDevice(String address, BluetoothDevice device) {
        secondDevices.put(address, device);
        lastSeenTimes.put(address, System.currentTimeMillis());
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Named devices are always re-checked, even if they failed before; only nameless devices
        // already listed in devicesTab are skipped.
        if (!scanning || device == null ||
                (TextUtils.isEmpty(device.getName()) && devicesTab.contains(device.getAddress()))) {
            return;
        }
        boolean matches = false;
        // For each address the main-device match is tried before the remote one, and the first
        // match of either kind ends the loop.
        for (String address : firstAddresses) {
            // 主连接匹配
            if (DeviceModelChecker.matchesDevice(activity, address, device)) {
                recordFirstDevice(device.getAddress(), device);
                matches = true;
                break;
            }
            // 遥控连接匹配
            if (DeviceModelChecker.isSupportedModel(address)) {
                if (DeviceModelChecker.matchesRemoteDevice(activity, address, device)) {
                    recordSecondaryDevice(device.getAddress(), device);
                    matches = true;
                    break;
                }
            }
        }
        if (!matches) {
            devicesTab.add(device.getAddress());
            return;
        }
        devicesTab.remove(device.getAddress());
    }

    /**
     * devicesTab is kept, so nameless devices already known not to match stay skipped.
     */
    public void clearDevices() {
        firstDevices.clear();
        secondDevices.clear();
        lastSeenTimes.clear();
    }

    /**
     * Leaves lastSeenTimes untouched; that entry expires later, and a fresh scan result re-adds
     * the device before then.
     */
    public void removeDevice(String address) {
        firstDevices.remove(address);
        secondDevices.remove(address);
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the handler with one bound to the calling thread's Looper, so this must be called
     * from a thread that has one.
     */
    public void startScan() {
        // Clearing the flag first lets an older monitor thread exit and makes the check further
        // down always pass.
        scanning = false;
        if (handler != null) {
            handler.removeCallbacks(startScanTask);
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        handler = new Handler();
        handler.removeCallbacks(startScanTask);
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onScanUnavailable(false, false, false);
                    }
                }
            });
            return;
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onScanUnavailable(true, true, false);
                    }
                }
            });
            return;
        } else if (!bluetoothAdapter.isEnabled()) {
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onScanUnavailable(true, true, false);
                    }
                }
            });
            return;
        } else {
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onScanReady();
                    }
                }
            });
        }
        if (!scanning) {
            long now = System.currentTimeMillis();
            // wait at least 5 s after the last stop before scanning again
            long delay = 5000L - (now - lastScanStopTime);
            // For example, a stop 2000 ms ago gives a 3000 ms delay; a stop 8000 ms ago gives
            // -3000, raised to 1 ms.
            if (delay <= 0) {
                delay = 1;
            }
            handler.removeCallbacks(startScanTask);
            handler.postDelayed(startScanTask, delay);
        }
    }

    /**
     * lastScanStopTime changes only when an adapter was in use, so stopping after a failed
     * startScan does not delay the next scan.
     */
    public void stopScan() {
        scanning = false;
        if (handler != null) {
            handler.removeCallbacks(startScanTask);
        }
        if (null != bluetoothAdapter) {
            lastScanStopTime = System.currentTimeMillis();
            scanStarted = false;
            // Passes the same callback object given to startLeScan, which is how the adapter
            // identifies which scan to stop.
            bluetoothAdapter.stopLeScan(BluetoothDeviceScanner.this);
            bluetoothAdapter = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
