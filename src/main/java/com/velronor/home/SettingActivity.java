/*
 * Settings screen for a Bluetooth dock: the camera settings row is always wired, while the gimbal
 * rows (settings, firmware, calibrate) show only when the connected device is named GIMBAL_22. A
 * gimbal action sends commandCode224, stores its launcher and waits. When the dock answers
 * commandCode208, onGimbalReady enters gimbal mode, where dock data and gimbal-library output are
 * relayed through BluetoothBridge, and then posts the launcher. Back in onResume, gimbal mode
 * ends, the GATT link is closed and a scan reconnects to the remembered dock. handler, camera,
 * gimbalConnecting and selectedAddress are shared by all of this, and handler must exist
 * (onCreate) before any other path runs.
 */
package com.velronor.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.bluetooth.BluetoothController;
import app.bluetooth.CommandCodes;
import app.bluetooth.DockController;
import app.device2.DeviceModelChecker;
import app.device2.ProductConfig;
import app.analytics.BluetoothDeviceScanner;

import com.torrodor.application.AppController;
import com.torrodor.camera.CameraParams;
import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.PrefUtils;
import com.galnovio.wonderfie.WFApp;

import galnotra.velronor.com.gimbal_lib.activity.CalibrateActivity;
import galnotra.velronor.com.gimbal_lib.activity.UpgradeActivity;
import galnotra.velronor.com.gimbal_lib.bluetooth.BluetoothBridge;

import java.util.Iterator;
import java.util.Map;

public class SettingActivity extends Activity {
    /**
     * Created in onCreate on the main thread, so every task posted here runs on the main thread;
     * onDestroy clears all of its pending work.
     */
    private Handler handler;
    /**
     * Launcher from the latest runGimbalAction call; onGimbalReady posts it whenever
     * commandCode208 arrives, and it is not cleared afterwards.
     */
    private Runnable gimbalAction;
    protected CameraParams cameraParams;
    /**
     * Dock controller from AppController, created once by initCameraSession; package-visible so
     * GimbalDataForwarder can write to it.
     */
    BluetoothController camera;

    private BluetoothDeviceScanner deviceScanner;
    /**
     * True from the commandCode208 reply until the next onResume; while set, dock data bypasses
     * command matching and goes to BluetoothBridge.
     */
    boolean gimbalConnecting;
    private Runnable gimbalSettingsLauncher = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SettingActivity.this, galnotra.velronor.com.gimbal_lib.activity.SettingActivity.class);
            startActivity(intent);
        }
    };
    private Runnable upgradeLauncher = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SettingActivity.this, UpgradeActivity.class);
            startActivity(intent);
        }
    };
    Runnable calibrateLauncher = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SettingActivity.this, CalibrateActivity.class);
            startActivity(intent);
        }
    };
    /**
     * Empty until a gimbal action runs, then the dock's address; while non-empty the scan accepts
     * only that device.
     */
    private String selectedAddress = "";
    /**
     * Runs 6000 ms after a connect attempt: if connected, it hides progress and refreshes;
     * otherwise it tears down GATT and schedules a rescan 3000 ms later. The isFinishing check
     * keeps a late run from touching a closing screen.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!SettingActivity.this.isFinishing()) {
                if (SettingActivity.this.camera.connected) {
                    WFApp.getInstance().dismissProgress();
                    SettingActivity.this.refreshSettingViews();
                } else {
                    SettingActivity.this.camera.disconnectGatt();
                    SettingActivity.this.camera.closeGatt();
                    SettingActivity.scheduleScanRetry(SettingActivity.this);
                }
            }
        }
    };
    /**
     * Runs 3000 ms after a failed attempt; scanning again leads back to scheduleConnectTimeout, so
     * the two tasks alternate until the dock connects.
     */
    private Runnable scanRetryTask = new Runnable() {
        @Override
        public void run() {
            if (!SettingActivity.this.isFinishing()) {
                if (SettingActivity.this.camera.connected) {
                    WFApp.getInstance().dismissProgress();
                    SettingActivity.this.refreshSettingViews();
                } else {
                    SettingActivity.this.startDeviceScan();
                }
            }
        }
    };

    /**
     * These static entry points let the package-level listeners reach the private launchers.
     */
    static void launchGimbalSettings(SettingActivity setting) {
        setting.runGimbalAction(setting.gimbalSettingsLauncher);
    }

    static void launchGimbalUpgrade(SettingActivity setting) {
        setting.runGimbalAction(setting.upgradeLauncher);
    }

    static void onGimbalReady(SettingActivity setting) {
        setting.gimbalConnecting = true;
        // From now on, data from the gimbal library is forwarded to the dock
        BluetoothBridge.setSendListener(new GimbalDataForwarder(setting));
        WFApp.getInstance().dismissProgress();
        // post queues the launcher behind the current handler message, so the new screen starts
        // after this dock callback returns.
        Runnable action = setting.gimbalAction;
        if (action != null) {
            setting.handler.post(action);
        }
    }

    static void scheduleConnectTimeout(SettingActivity setting, long delayMillis) {
        // Removing both tasks first leaves at most one of them pending, so a fresh attempt never
        // races an older timeout or retry.
        setting.handler.removeCallbacks(setting.connectTimeoutTask);
        setting.handler.removeCallbacks(setting.scanRetryTask);
        setting.handler.postDelayed(setting.connectTimeoutTask, delayMillis);
    }

    static void scheduleScanRetry(SettingActivity setting) {
        setting.handler.removeCallbacks(setting.scanRetryTask);
        setting.handler.postDelayed(setting.scanRetryTask, 3000L);
    }

    static void showCalibrateConfirm(SettingActivity setting) {
        AlertDialog.Builder builder = new AlertDialog.Builder(setting);
        builder.setMessage(R.string.velronor_jz_tip);
        builder.setPositiveButton(R.string.wf_basic_confirm, new ConfirmCalibrateListener(setting));
        builder.setNegativeButton(R.string.wf_basic_cancel, new DismissDialogListener(setting));
        builder.create().show();
    }

    /**
     * A null camera gives false; the name check ignores case, so "gimbal_22" also counts.
     */
    private boolean isGimbalCameraReady() {
        return this.camera != null
                && this.camera.connected
                && "GIMBAL_22".equalsIgnoreCase(this.camera.getSelectedName());
    }

    /**
     * The scanner and its listener are built only on the first call; later calls only restart the
     * scan.
     */
    private void startDeviceScan() {
        if (this.deviceScanner == null) {
            this.deviceScanner = new BluetoothDeviceScanner(this, ProductConfig.getChoiceProduct(this));
            this.deviceScanner.setListener(new BluetoothDeviceScanner.ScanListener() {
                // Starts at 0, so the first matching device always passes the 1000 ms throttle
                // below.
                private long lastConnectAttempt;

                @Override
                public void onDevicesUpdated(Map<String, BluetoothDevice> defaultDevices, Map<String, BluetoothDevice> filteredDevices) {
                    Iterator<Map.Entry<String, BluetoothDevice>> iter;
                    if (SettingActivity.this.camera == null || SettingActivity.this.isFinishing()) {
                        return;
                    }
                    iter = defaultDevices.entrySet().iterator();
                    while (iter.hasNext()) {
                        final BluetoothDevice device = iter.next().getValue();
                        boolean matches = SettingActivity.this.selectedAddress.equalsIgnoreCase(device.getAddress());
                        // Only the previously connected dock is accepted when its address is known
                        if (!TextUtils.isEmpty(SettingActivity.this.selectedAddress) && !matches) {
                            continue;
                        }
                        if (DeviceModelChecker.matchesDevice(SettingActivity.this, ProductConfig.getChoiceProduct(SettingActivity.this), device)) {
                            // Throttle: with the last attempt at t=4500 and a match at t=5000, 500
                            // ms is not over 1000, so this device is skipped and the loop moves
                            // on.
                            if (System.currentTimeMillis() - this.lastConnectAttempt > 1000) {
                                SettingActivity.this.deviceScanner.stopScan();
                                this.lastConnectAttempt = System.currentTimeMillis();
                                // Runs 100 ms after stopScan: it connects, takes the device's
                                // display name, saves its address as the selected dock and stores
                                // the name against that address.
                                SettingActivity.this.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SettingActivity.this.camera.connect(device, "1");
                                        SettingActivity.this.camera.setSelectedName(DockController.getDeviceName(SettingActivity.this, device));
                                        PrefUtils.savePreference(SettingActivity.this, "TorroDor", "Select_Dock_Address", device.getAddress(), false);
                                        DockController.saveDeviceName(SettingActivity.this, SettingActivity.this.camera.getSelectedName(), device.getAddress());
                                    }
                                }, 100);
                                // The 6000 ms timeout counts from now, not from the delayed
                                // connect, which starts 100 ms later.
                                SettingActivity.scheduleConnectTimeout(SettingActivity.this, 6000);
                                // Only the first accepted device in this update is tried.
                                return;
                            }
                            continue;
                        }
                    }
                }

                @Override
                public void onScanReady() {
                }

                @Override
                public void onScanUnavailable(boolean warning, boolean locationRequired, boolean connectedTooManySource) {
                }
            });
        }
        this.deviceScanner.startScan();
    }

    /**
     * Idempotent: the controller and both listeners are set up only while camera is null, so
     * repeated calls from refreshSettingViews and onResume do nothing more.
     */
    private void initCameraSession() {
        if (this.camera == null) {
            this.camera = AppController.getInstance().createController(this);
            this.camera.setDockListener(new BluetoothController.DockDataListener() {
                @Override
                public void onData(final byte[] data) {
                    if (!SettingActivity.this.isFinishing()) {
                        // Dock callbacks are moved onto the handler's main thread before any field
                        // or view is touched.
                        SettingActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                StringBuilder log = new StringBuilder(data.length);
                                for (byte b : data) {
                                    log.append(String.format("%02X ", b));
                                }
                                if (SettingActivity.this.gimbalConnecting) {
                                    // In gimbal mode the dock data goes straight to the gimbal library
                                    SettingActivity.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (SettingActivity.this.gimbalConnecting) {
                                                BluetoothBridge.dispatchReceived(data);
                                            }
                                        }
                                    });
                                    return;
                                }
                                // commandCode208 means gimbal mode is ready; commandCode3 confirms
                                // the connection, so both retry tasks are cancelled and the rows
                                // refreshed. Any other data is ignored.
                                if (CommandCodes.matches(data, CommandCodes.commandCode208)) {
                                    SettingActivity.onGimbalReady(SettingActivity.this);
                                } else if (CommandCodes.matches(data, CommandCodes.commandCode3)) {
                                    WFApp.getInstance().dismissProgress();
                                    SettingActivity.this.handler.removeCallbacks(SettingActivity.this.connectTimeoutTask);
                                    SettingActivity.this.handler.removeCallbacks(SettingActivity.this.scanRetryTask);
                                    SettingActivity.this.refreshSettingViews();
                                }
                            }
                        });
                    }
                }
            });
            this.camera.setStateListener(new BluetoothController.StateListener() {
                @Override
                public void onStateChanged(int status) {
                    // Whatever the status value, the scan restarts, which reconnects after a drop.
                    SettingActivity.this.startDeviceScan();
                }
            });
        }
    }

    /**
     * Does nothing unless isGimbalCameraReady holds; the blocking progress stays until
     * onGimbalReady or a later reconnect dismisses it.
     */
    final void runGimbalAction(Runnable launcher) {
        if (isGimbalCameraReady()) {
            WFApp.getInstance().showBlockingProgress(this, null, null, false);
            // Recorded before the link is dropped so the rescan in onResume reconnects this same
            // dock.
            this.selectedAddress = this.camera.getAddress();
            this.camera.writeCommand(CommandCodes.commandCode224);
            // Launched once the dock confirms gimbal mode
            this.gimbalAction = launcher;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the camera settings screen, whose done button returns 100. That result
        // is passed up and this screen closes as well.
        if (requestCode == 100 && resultCode == 100) {
            setResult(resultCode, data);
            finish();
        }
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.velronor_home_setting);

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.this.finish();
            }
        });
        // Stays null if the caller passed no parameters; OpenCameraSettingsClickListener forwards
        // whatever is here.
        cameraParams = getIntent().getParcelableExtra(CameraParams.class.getCanonicalName());
        handler = new Handler();
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.deviceScanner != null) {
            this.deviceScanner.stopScan();
        }
        if (this.camera != null) {
            this.camera.setStateListener(null);
            // The dock link is shared and handleDockNotify calls its listener without a null check.
            this.camera.setDockListener(data -> { });
        }
        if (this.handler != null) {
            // Removes every pending task, including timeouts, retries and a queued gimbal
            // launcher, so none runs after destruction.
            this.handler.removeCallbacksAndMessages(null);
        }
        this.setContentView(new View(this));
    }

    protected void onResume() {
        super.onResume();
        // Runs first so the rows show the current state and the camera session exists before
        // gimbal teardown uses camera.
        this.refreshSettingViews();
        if (this.gimbalConnecting) {
            // Returning from a gimbal screen: leave gimbal mode and reconnect the dock
            this.initCameraSession();
            // The flag is cleared and the bridge listener removed before closing GATT, so nothing
            // more is relayed between the gimbal library and the dock.
            this.gimbalConnecting = false;
            BluetoothBridge.setSendListener(null);
            this.camera.disconnectGatt();
            this.camera.closeGatt();
            WFApp.getInstance().showBlockingProgress(this, null, getString(R.string.Connecting), true);
            this.startDeviceScan();
        }
    }

    protected void refreshSettingViews() {
        // Rows are rebuilt on every call, so after a reconnect or commandCode3 the gimbal rows
        // appear or hide to match isGimbalCameraReady.
        this.initCameraSession();

        View cameraSetting = this.findViewById(R.id.velronor_camera_setting);
        if (cameraSetting != null) {
            cameraSetting.setOnClickListener(new OpenCameraSettingsClickListener(this));
        }

        View gimbalSettingsView = this.findViewById(R.id.velronor_gimbal_settings);
        if (gimbalSettingsView != null) {
            if (this.isGimbalCameraReady()) {
                gimbalSettingsView.setVisibility(View.VISIBLE);
                gimbalSettingsView.setOnClickListener(new GimbalSettingsClickListener(this));
            } else {
                gimbalSettingsView.setVisibility(View.GONE);
            }
        }

        View firmwareInfoView = this.findViewById(R.id.velronor_firmware_info);
        if (firmwareInfoView != null) {
            if (this.isGimbalCameraReady()) {
                firmwareInfoView.setVisibility(View.VISIBLE);
                firmwareInfoView.setOnClickListener(new FirmwareClickListener(this));
            } else {
                firmwareInfoView.setVisibility(View.GONE);
            }
        }

        View calibrateView = this.findViewById(R.id.velronor_jz);
        if (calibrateView != null) {
            if (this.isGimbalCameraReady()) {
                calibrateView.setVisibility(View.VISIBLE);
                calibrateView.setOnClickListener(new CalibrateClickListener(this));
            } else {
                calibrateView.setVisibility(View.GONE);
            }
        }

        TextView versionView = (TextView) this.findViewById(R.id.tv_version);
        if (versionView != null) {
            // The version comes from the app's own package info; on NameNotFoundException the text
            // is left unchanged.
            try {
                PackageManager manager = this.getPackageManager();
                PackageInfo packageInfo = manager.getPackageInfo(this.getPackageName(), 0);
                String appVersion = packageInfo.versionName;
                versionView.setText(appVersion);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
