/*
 * Runs the Bluetooth pairing screen that connects a dock and, for some product types, a remote,
 * then hands off to the next activity chosen by product type. initContent builds the views, gets
 * the dock and remote controllers from the app-wide AppController, patches command byte arrays
 * from configuration and creates the scanner. onResume runs the location permission and
 * location-service checks; these attach result listeners to the controllers and start scanning
 * through resetConnection. Connection changes are redrawn by refreshIcons, which also drives the
 * once-a-second refreshTask loop while ads are on. When isWaitingTimeout and isDeviceReady both
 * hold, openDeviceScreen leaves this screen. All timed work shares one Handler, whose queue onStop
 * and onNewIntent empty.
 */
package com.torrodor.device;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.analytics.AppConfig;

import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.BaseDeviceActivity;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.manager.Analytics;
import com.galnovio.wonderfie.manager.VersionChecker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

public class Connect extends BaseDeviceActivity {
    /**
     * Single queue for every delayed task in this activity. onStop and onNewIntent clear all of
     * its callbacks, and onDestroy sets it to null.
     */
    Handler handler = new Handler();
    app.bluetooth.BluetoothController dockConnection, remoteConnection;
    /**
     * Holds the launching intent's "From" extra. When it is null, onBackPressed closes both
     * Bluetooth links before leaving.
     */
    String fromSource = null;
    BluetoothDevice dockDevice, remoteDevice;
    String deviceType = null;
    android.widget.TextView moreText;
    ImageView dockImage, remoteImage;
    SharedPreferences prefs;
    /**
     * Starts at 0, meaning the layout's connect view is waiting for a tap. resetConnection and
     * onResume set it to 1 (scanning or connecting), and most view refreshes branch on it.
     */
    int connectState = 0;
    private TextView enterText, listText;
    private TextView dockNameText, dockStatText;
    View connectView;
    private View disconnectView;
    private View connectLaterView, dockStatView;
    private TextView adWaitingText;
    /**
     * Wall-clock milliseconds at which the ad countdown began. A value of 0 means not started,
     * which isWaitingTimeout treats as not yet timed out while ads are on.
     */
    private long connectStartTime;
    app.analytics.BluetoothDeviceScanner connectManager;
    /**
     * Acts only while the dock is not connected and a candidate device is held. The model check
     * against deviceType decides whether that device may be used, and a successful attempt saves
     * the device's address and name for later launches.
     */
    private Runnable autoConnectDockTask = new Runnable() {
        @Override
        public void run() {
            if (dockConnection != null && !dockConnection.connected && dockDevice != null) {
                BluetoothDevice dd = dockDevice;
                if (app.device2.DeviceModelChecker.matchesDevice(Connect.this, deviceType, dd)) {
                    dockConnection.connect(dd, "1");
                    dockConnection.setSelectedName(app.bluetooth.DockController.getDeviceName(Connect.this, dd));
                    toggleDockAnimation(Connect.this);
                    com.torrodor.lib.PrefUtils.savePreference(Connect.this, "TorroDor", "Select_Dock_Address", dd.getAddress(), false);
                    app.bluetooth.DockController.saveDeviceName(Connect.this, dockConnection.getSelectedName(), dd.getAddress());
                    // Cancels any earlier poll or retry first, so exactly one poll is pending, due
                    // 6 s after this connect attempt.
                    handler.removeCallbacks(dockPollTask);
                    handler.removeCallbacks(retryTask);
                    handler.postDelayed(dockPollTask, 6000L);
                }
            }
        }
    };
    /**
     * Each run tears down the dock's GATT link, cancels retryTask and reposts itself 3 s later.
     * The cycle stops once the activity is finishing, closeConnections has nulled dockConnection,
     * or the handler queue is cleared.
     */
    Runnable dockPollTask = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && dockConnection != null) {
                dockConnection.disconnectGatt();
                dockConnection.closeGatt();
                handler.removeCallbacks(retryTask);
                handler.postDelayed(dockPollTask, 3000L);
            }
        }
    };
    Runnable retryTask = new Runnable() {
        public void run() {
            // resetConnection(false) starts a new scan only when state is 1 or the layout has no
            // connect view; otherwise it just redraws.
            resetConnection(false);
        }
    };
    private Runnable remoteConnectTask = new Runnable() {
        @Override
        public void run() {
            // Same guard as the dock task: acts only while the remote is disconnected, a device is
            // held and the model check for the remote passes.
            if (remoteConnection != null && !remoteConnection.connected && remoteDevice != null) {
                BluetoothDevice rd = remoteDevice;
                if (app.device2.DeviceModelChecker.matchesRemoteDevice(Connect.this, deviceType, rd)) {
                    remoteConnection.connect(rd, "2");
                    remoteConnection.setSelectedName(app.bluetooth.DockController.getDeviceName(Connect.this, rd));
                    Connect.this.log(new StringBuilder("connnect remote :").append(rd.getAddress()).toString());
                    toggleRemoteAnimation(Connect.this);
                    // Stored under a separate key from the dock address, in the same "TorroDor"
                    // preference file that initContent opens.
                    com.torrodor.lib.PrefUtils.savePreference(Connect.this, "TorroDor", "Select_Remote_Address", rd.getAddress(), false);
                    app.bluetooth.DockController.saveDeviceName(Connect.this, remoteConnection.getSelectedName(), rd.getAddress());
                }
            }
        }
    };
    /**
     * Posted every second by updateConnectingText. It opens the device screen once the wait has
     * passed and the required links are up. Otherwise it redraws the countdown, which posts the
     * next run.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (isWaitingTimeout() && isDeviceReady()) {
                openDeviceScreen();
            } else {
                updateConnectingText();
            }
        }
    };
    /**
     * Set by startSession and cleared by sessionListener, so the plugin processes a connected dock
     * only once per session.
     */
    private boolean sessionStarted = false;
    app.plugin.PluginHost connectHelper;
    /**
     * Runs when the plugin's processing ends. It re-allows sessions, redraws the connection state,
     * then moves on if the wait and link conditions hold.
     */
    private app.plugin.PluginHost.CompletionCallback sessionListener = new app.plugin.PluginHost.CompletionCallback() {
        @Override
        public void onFinished() {
            sessionStarted = false;
            refreshIcons();
            proceedIfReady(Connect.this);
        }
    };

    /**
     * Acts only when the dock is connected and no session is running. Scanning stops before the
     * dock controller is handed to the plugin, and sessionListener reports the end.
     */
    static void startSession(Connect c) {
        if (c.dockConnection.connected && !c.sessionStarted) {
            c.sessionStarted = true;
            c.connectManager.stopScan();
            c.connectHelper.process(c.dockConnection, c.sessionListener);
        }
    }

    /**
     * Does nothing until isWaitingTimeout holds. Then, if the required links are up, it posts a
     * ConnectRunnable after 100 ms; otherwise it restarts the scan.
     */
    static void proceedIfReady(Connect c) {
        if (c.isWaitingTimeout()) {
            if (c.isDeviceReady()) {
                c.handler.postDelayed(new ConnectRunnable(c), 100L);
            } else {
                c.connectManager.startScan();
            }
        }
    }

    /**
     * Set while the system permission prompt is pending, so onResume does not ask again. It stays
     * set after a refusal, which leaves the user with the settings dialog.
     */
    boolean permissionRequested = false;
    /**
     * Set in onPause and cleared in onResume and onActivityResult. It keeps openDeviceScreen from
     * leaving while this screen is covered.
     */
    private boolean paused = false;

    /**
     * Checks that at least one location provider (GPS or network) is on. If both are off, it shows
     * a settings/exit dialog and returns without attaching listeners or scanning.
     */
    static void checkLocationSettings(Connect c) {
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        boolean n = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean t = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!n && !t) {
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(R.string.wf_service_location_title);
            builder.setMessage(R.string.wf_service_location_message);
            builder.setPositiveButton(R.string.wf_setting, new LocationSettingsDialogListener(c));
            builder.setNegativeButton(R.string.wf_basic_cancel, new ExitDialogListener(c));
            builder.show();
            return;
        }
        // Controller listeners are attached only after the location check passes and before
        // resetConnection may start the scan. A null controller is skipped.
        app.bluetooth.BluetoothController dock = c.dockConnection;
        if (dock != null) {
            dock.setDockListener(new DockDataCallback(c));
            c.dockConnection.setStateListener(new ConnectResultListener(c));
        }
        app.bluetooth.BluetoothController remote = c.remoteConnection;
        if (remote != null) {
            remote.setRemoteListener(new RemoteAckListener(c));
            c.remoteConnection.setStateListener(new ConnectErrorListener(c));
        }
        c.resetConnection(false);
    }

    /**
     * The dialog cannot be cancelled, so the user must choose between the settings button and
     * cancel.
     */
    static void showLocationPermissionDialog(Connect c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(R.string.wf_perm_location_title);
        builder.setMessage(R.string.wf_perm_location_message);
        builder.setPositiveButton(R.string.wf_setting, new LocationPermissionDialogListener(c));
        builder.setNegativeButton(R.string.wf_basic_cancel, new QuitDialogListener(c));
        builder.setCancelable(false);
        builder.show();
    }

    static void scheduleDockAutoConnect(Connect c) {
        // The 100 ms delay moves the connect attempt out of the caller onto the handler queue.
        c.handler.postDelayed(c.autoConnectDockTask, 100L);
    }

    /**
     * If the permission is already granted, the flag is cleared at once and the location-service
     * check runs. Otherwise request code 1000 links the prompt to onRequestPermissionsResult.
     */
    final void requestLocationPermission() {
        permissionRequested = true;
        if (PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionRequested = false;
            checkLocationSettings(this);
        } else {
            PermissionUtils.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 1000);
        }
    }

    /**
     * Each link is disconnected before its GATT is closed. Nulling the fields makes the
     * null-guarded tasks, such as dockPollTask, stop acting on them.
     */
    final void closeConnections() {
        if (dockConnection != null) {
            dockConnection.disconnectGatt();
            dockConnection.closeGatt();
            dockConnection = null;
        }
        if (remoteConnection != null) {
            remoteConnection.disconnectGatt();
            remoteConnection.closeGatt();
            remoteConnection = null;
        }
    }

    /**
     * Returns at once while paused. Otherwise it ends any pulsing on both images and, after 50 ms,
     * starts the next activity and finishes this one.
     */
    final void openDeviceScreen() {
        if (paused) return;
        enableView(dockImage);
        enableView(remoteImage);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If this has already run once and called finish(), a later queued run sees
                // isFinishing() and starts nothing.
                if (!isFinishing()) {
                    Intent intent;
                    // PlugInCamera goes to the RTSP activity. Because of the negated final test,
                    // only Selfie-Stick and Stick-Agan reach the main activity; every other type,
                    // listed or not, gets the stick activity.
                    if ("PlugInCamera".equalsIgnoreCase(deviceType)) {
                        intent = new Intent(Connect.this, AppConfig.getInstance().getRtspActivityClass(Connect.this));
                    } else if (deviceType.equals("Fiebot")
                            || deviceType.equals("Fiebot2L")
                            || deviceType.equals("Gimbal")
                            || deviceType.equals("Gimbal_NoRemote")
                            || deviceType.equals("Gimbal-D1")
                            || deviceType.equals("Genie_Ading")
                            || deviceType.equals("Genie_QinAiPai")
                            || deviceType.equals("Genie_FollowMe")
                            || deviceType.equals("GenieIR")
                            || deviceType.equals("GenieRF")
                            || deviceType.equals("SR04")
                            || deviceType.equals("Genie_Hv")
                            || deviceType.equals("A-Fu")
                            || deviceType.equals("A-Fu")
                            || !(deviceType.equals("Selfie-Stick")
                            || deviceType.equals("Stick-Agan"))) {
                        intent = new Intent(Connect.this, AppConfig.getInstance().getStickActivityClass(Connect.this));
                    } else {
                        intent = new Intent(Connect.this, AppConfig.getInstance().getMainActivityClass(Connect.this));
                    }
                    // REORDER_TO_FRONT brings an existing instance of the target activity forward
                    // instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // The caller's "Task" extra is forwarded only when it is non-empty.
                    String task = getIntent().getStringExtra("Task");
                    if (!TextUtils.isEmpty(task)) {
                        intent.putExtra("Task", task);
                    }
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
            }
        }, 50L);
    }

    /**
     * When ads are off or the layout has no ad text, there is no wait. Otherwise, for a start time
     * of 10000, a now of 14999 gives false and 15000 gives true.
     */
    private boolean isWaitingTimeout() {
        if (!AppConfig.getInstance().isAdOpen() || adWaitingText == null) {
            return true;
        }
        if (connectStartTime > 0) {
            return System.currentTimeMillis() - connectStartTime >= 5000;
        }
        return false;
    }

    /**
     * With remote connection enabled, the listed stick and genie types, Fiebot2L and PlugInCamera
     * need only the dock. Every other type needs both links. With remote connection disabled, the
     * dock alone decides.
     */
    private boolean isDeviceReady() {
        boolean connectRemote = AppConfig.getInstance().isConnectRemote();
        if (connectRemote) {
            String deviceType = this.deviceType;
            app.bluetooth.BluetoothController dock = dockConnection;
            app.bluetooth.BluetoothController remote = remoteConnection;
            if (deviceType.equals("Selfie-Stick")
                    || deviceType.equals("Stick-Agan")
                    || deviceType.equals("A-Fu")
                    || deviceType.equals("A-Fu")
                    || deviceType.equals("GenieIR")
                    || deviceType.equals("GenieRF")
                    || deviceType.equals("Gimbal_NoRemote")) {
                return dock != null && dock.connected;
            }
            if (deviceType.equals("Fiebot2L")) {
                return dock != null && dock.connected;
            }
            if (deviceType.equals("PlugInCamera")) {
                return dock != null && dock.connected;
            }
            return dock != null && dock.connected && remote != null && remote.connected;
        } else {
            app.bluetooth.BluetoothController dock = dockConnection;
            return dock != null && dock.connected;
        }
    }

    /**
     * Runs only while ads are on and the ad text exists. The first call stamps connectStartTime,
     * and each call posts refreshTask one second later, which keeps the loop going.
     */
    private void updateConnectingText() {
        if (AppConfig.getInstance().isAdOpen() && adWaitingText != null) {
            if (connectStartTime == 0) {
                connectStartTime = System.currentTimeMillis();
            }
            // Whole seconds since the start. For example, 0, 1 and 2 show "(3)", "(2)" and "(1)".
            int i = (int) ((System.currentTimeMillis() - connectStartTime) / 1000);
            StringBuilder sb = new StringBuilder(getString(R.string.gw_ad_connecting));
            if (i < 3) {
                sb.append("(").append(3 - i).append(")");
            } else {
                // From 3 s on, the dot pattern cycles every three seconds: 3 gives ".. ", 4 gives
                // "..." and 5 gives ".  ".
                i = i % 3;
                if (i == 0) {
                    sb.append(".. ");
                } else if (i == 1) {
                    sb.append("...");
                } else if (i == 2) {
                    sb.append(".  ");
                }
            }
            adWaitingText.setText(sb);
            handler.postDelayed(refreshTask, 1000L);
        }
    }

    /**
     * The name shows only for a connected dock with a selected name, and is blank otherwise. The
     * status is connected, wait (state 0 with a connect view) or connecting.
     */
    final void refreshStatusViews() {
        if (dockNameText != null) {
            if (dockConnection != null && dockConnection.connected && dockConnection.getSelectedName() != null) {
                dockNameText.setText(dockConnection.getSelectedName());
            } else {
                dockNameText.setText("");
            }
        }
        if (dockStatText != null) {
            if (dockConnection != null && dockConnection.connected) {
                dockStatText.setText(R.string.gw_connect_stat_connected);
                dockStatText.setTextColor(getResources().getColor(R.color.gw_connect_stat_text_connected));
            } else if (connectView != null && connectState == 0) {
                dockStatText.setText(R.string.gw_connect_stat_wait);
                dockStatText.setTextColor(getResources().getColor(R.color.gw_connect_stat_text_wait));
            } else {
                dockStatText.setText(R.string.gw_connect_stat_connecting);
                dockStatText.setTextColor(getResources().getColor(R.color.gw_connect_stat_text_connecting));
            }
        }
        if (dockStatView != null) {
            // && binds before ||, so the status view is enabled when the dock is connected or when
            // state is 0.
            if (dockConnection != null && dockConnection.connected || connectState == 0) {
                dockStatView.setEnabled(true);
            } else {
                dockStatView.setEnabled(false);
            }
        }
    }

    /**
     * Picks the dock image per product in three variants: connected, waiting (state 0, tappable)
     * and plain with a pulsing animation (state 1). It then swaps the connect, later and
     * disconnect views, redraws the text and restarts the countdown.
     */
    final void refreshIcons() {
        if (dockConnection != null && dockConnection.connected) {
            if (dockImage != null) {
                if (app.device2.ProductConfig.isSelfieStick(deviceType)) {
                    dockImage.setImageResource(R.drawable.allproj_magicwand_device_connect);
                } else if (app.device2.ProductConfig.isFiebot(deviceType)) {
                    dockImage.setImageResource(R.drawable.allproj_device_dock_connect);
                } else if (app.device2.ProductConfig.isGimbalD1(deviceType)) {
                    dockImage.setImageResource(R.drawable.allproj_device_gimbal_biaxial_connect);
                } else if (app.device2.ProductConfig.isGimbalProduct(deviceType)) {
                    dockImage.setImageResource(R.drawable.allproj_device_gimbal_connect);
                } else {
                    dockImage.setImageResource(R.drawable.allproj_device_genie_connect);
                }
            }
            enableView(dockImage);
            if (connectView != null) connectView.setVisibility(View.GONE);
            if (connectLaterView != null) connectLaterView.setVisibility(View.GONE);
            if (disconnectView != null) disconnectView.setVisibility(View.VISIBLE);
        } else {
            if (dockImage != null) {
                if (connectState == 0) {
                    if (app.device2.ProductConfig.isSelfieStick(deviceType)) {
                        dockImage.setImageResource(R.drawable.allproj_magicwand_device_wait);
                    } else if (app.device2.ProductConfig.isFiebot(deviceType)) {
                        dockImage.setImageResource(R.drawable.allproj_device_dock_wait);
                    } else if (app.device2.ProductConfig.isGimbalD1(deviceType)) {
                        dockImage.setImageResource(R.drawable.allproj_device_gimbal_biaxial_wait);
                    } else if (app.device2.ProductConfig.isGimbalProduct(deviceType)) {
                        dockImage.setImageResource(R.drawable.allproj_device_gimbal_wait);
                    } else {
                        dockImage.setImageResource(R.drawable.allproj_device_genie_wait);
                    }
                    enableView(dockImage);
                    if (connectView != null) connectView.setVisibility(View.VISIBLE);
                } else {
                    // State 1 without a connection: the image pulses and is disabled until
                    // enableView clears it.
                    if (app.device2.ProductConfig.isSelfieStick(deviceType)) {
                        dockImage.setImageResource(R.drawable.allproj_magicwand_device);
                    } else if (app.device2.ProductConfig.isFiebot(deviceType)) {
                        dockImage.setImageResource(R.drawable.allproj_device_dock);
                    } else if (app.device2.ProductConfig.isGimbalD1(deviceType)) {
                        dockImage.setImageResource(R.drawable.allproj_device_gimbal_biaxial);
                    } else if (app.device2.ProductConfig.isGimbalProduct(deviceType)) {
                        dockImage.setImageResource(R.drawable.allproj_device_gimbal);
                    } else {
                        dockImage.setImageResource(R.drawable.allproj_device_genie);
                    }
                    animateView(dockImage);
                    if (connectView != null) connectView.setVisibility(View.GONE);
                }
            }
            // While disconnected, state 0 offers "connect later" and state 1 offers disconnect.
            if (disconnectView != null) disconnectView.setVisibility(connectState == 0 ? View.GONE : View.VISIBLE);
            if (connectLaterView != null) connectLaterView.setVisibility(connectState == 0 ? View.VISIBLE : View.GONE);
        }
        if (remoteConnection != null && remoteConnection.connected) {
            if (remoteImage != null) remoteImage.setImageResource(R.drawable.allproj_device_remote_connect);
            enableView(remoteImage);
        } else {
            if (remoteImage != null) remoteImage.setImageResource(R.drawable.allproj_device_remote);
            // A disconnected remote pulses only while connecting. In state 0 it stays still and
            // tappable.
            if (connectState == 1) animateView(remoteImage);
            else enableView(remoteImage);
        }
        refreshStatusViews();
        updateConnectingText();
    }

    /**
     * With force, with no connect view in the layout, or with state already 1, it moves to state 1
     * and scans from an empty device list. Otherwise it only redraws, leaving state 0 waiting for
     * a tap.
     */
    final void resetConnection(boolean force) {
        if (force || connectView == null || connectState == 1) {
            connectState = 1;
            connectManager.clearDevices();
            connectManager.startScan();
        }
        refreshIcons();
    }

    /**
     * Null views are ignored. Clearing the animation stops the pulsing from animateView, and
     * re-enabling the view makes it tappable again.
     */
    final void enableView(View v) {
        if (v == null) return;
        v.clearAnimation();
        v.setEnabled(true);
    }

    /**
     * The alpha fade runs from 0 to 1 over 2 s, starts after 100 ms and repeats without end until
     * clearAnimation. fillAfter keeps the last frame on screen.
     */
    private void animateView(View v) {
        if (v != null) {
            android.view.animation.AnimationSet as = new android.view.animation.AnimationSet(true);
            android.view.animation.AlphaAnimation aa = new android.view.animation.AlphaAnimation(0.0f, 1.0f);
            aa.setDuration(2000L);
            aa.setStartOffset(100L);
            aa.setRepeatCount(Animation.INFINITE);
            as.addAnimation(aa);
            as.setFillBefore(false);
            as.setFillAfter(true);
            v.startAnimation(as);
            // The view is disabled while it pulses, so taps on it are ignored during a connect
            // attempt.
            v.setEnabled(false);
        }
    }

    static void scheduleRemoteConnect(Connect c) {
        c.handler.postDelayed(c.remoteConnectTask, 100L);
    }

    /**
     * Loads the product's animation drawable into the dock image, then toggles it: it stops if
     * running, otherwise it starts.
     */
    static void toggleDockAnimation(Connect c) {
        if (c.dockImage != null) {
            if (app.device2.ProductConfig.isSelfieStick(c.deviceType)) {
                c.dockImage.setImageResource(R.drawable.allproj_magicwand_anim_device);
            } else if (app.device2.ProductConfig.isFiebot(c.deviceType)) {
                c.dockImage.setImageResource(R.drawable.allproj_anim_dock);
            } else if (app.device2.ProductConfig.isGimbalD1(c.deviceType)) {
                c.dockImage.setImageResource(R.drawable.allproj_anim_gimbal_biaxial);
            } else if (app.device2.ProductConfig.isGimbalProduct(c.deviceType)) {
                c.dockImage.setImageResource(R.drawable.allproj_anim_gimbal);
            } else {
                c.dockImage.setImageResource(R.drawable.allproj_anim_genie);
            }
            // The cast needs every animation resource chosen above to be an AnimationDrawable, or
            // a ClassCastException follows.
            AnimationDrawable ad = (android.graphics.drawable.AnimationDrawable) c.dockImage.getDrawable();
            if (ad.isRunning()) ad.stop();
            else ad.start();
        }
    }

    static void toggleRemoteAnimation(Connect c) {
        if (c.remoteImage != null) {
            c.remoteImage.setImageResource(R.drawable.allproj_anim_remote);
            AnimationDrawable ad = (android.graphics.drawable.AnimationDrawable) c.remoteImage.getDrawable();
            if (ad.isRunning()) ad.stop();
            else ad.start();
        }
    }

    static void startScanList(Connect c) {
        Intent intent = new Intent(c, com.torrodor.device.ScanList.class);
        // Request code 100 is the one onActivityResult checks before opening the device screen.
        c.startActivityForResult(intent, 100);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.allproj_device_main);
        // The same "TorroDor" file receives the saved dock and remote addresses.
        prefs = getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        fromSource = getIntent().getStringExtra("From");
        // The first start shows the guide over this screen once; its Skip stores FirstSkip and
        // brings this screen back to the front.
        if (!prefs.getBoolean("FirstSkip", false)) {
            startActivity(new Intent(this, Guide.class));
        }
        deviceType = app.device2.ProductConfig.getChoiceProduct(this);
        dockImage = findViewById(R.id.dockImg);
        remoteImage = findViewById(R.id.remoteImg);
        moreText = findViewById(R.id.moreTxt);
        enterText = findViewById(R.id.enterTxt);
        listText = findViewById(R.id.listTxt);
        connectView = findViewById(R.id.viewConnect);
        disconnectView = findViewById(R.id.viewDisconnect);
        connectLaterView = findViewById(R.id.viewConnectLater);
        // The remote image is hidden unless the model supports the extended check and remote
        // connection is enabled, which keeps it untappable too.
        if (!app.device2.DeviceModelChecker.isSupportedModelExtended(deviceType) || !AppConfig.getInstance().isConnectRemote()) {
            if (remoteImage != null) {
                remoteImage.setVisibility(View.GONE);
            }
        }
        if (moreText != null) {
            moreText.setVisibility(View.GONE);
        }
        if (enterText != null) {
            enterText.setVisibility(View.VISIBLE);
        }
        dockNameText = findViewById(R.id.gw_tv_dock_name);
        dockStatText = findViewById(R.id.tvDockStat);
        dockStatView = findViewById(R.id.viewDockStat);
        if (dockImage != null) {
            if (app.device2.ProductConfig.isSelfieStick(deviceType)) {
                dockImage.setImageResource(R.drawable.allproj_magicwand_device);
            } else if (app.device2.ProductConfig.isFiebot(deviceType)) {
                dockImage.setImageResource(R.drawable.allproj_device_dock);
            } else if (app.device2.ProductConfig.isGimbalD1(deviceType)) {
                dockImage.setImageResource(R.drawable.allproj_device_gimbal_biaxial);
            } else if (app.device2.ProductConfig.isGimbalProduct(deviceType)) {
                dockImage.setImageResource(R.drawable.allproj_device_gimbal);
            }else {
                dockImage.setImageResource(R.drawable.allproj_device_genie);
            }
        }
        refreshStatusViews();
        ConnectViewClickListener connectViewClickListener = new ConnectViewClickListener(this);
        dockImage.setOnClickListener(connectViewClickListener);
        if (remoteImage != null) {
            remoteImage.setOnClickListener(connectViewClickListener);
        }
        if (moreText != null) {
            moreText.setOnClickListener(connectViewClickListener);
        }
        if (enterText != null) {
            enterText.setOnClickListener(connectViewClickListener);
        }
        if (listText != null) {
            listText.setOnClickListener(connectViewClickListener);
        }
        if (connectView != null) {
            connectView.setOnClickListener(connectViewClickListener);
        }
        if (disconnectView != null) {
            disconnectView.setOnClickListener(connectViewClickListener);
        }
        if (connectLaterView != null) {
            connectLaterView.setOnClickListener(connectViewClickListener);
        }
        adWaitingText = findViewById(R.id.tvAdWaiting);
        if (adWaitingText != null) {
            adWaitingText.setVisibility(AppConfig.getInstance().isAdOpen() ? View.VISIBLE : View.GONE);
        }
        com.torrodor.application.AppController ac = com.torrodor.application.AppController.getInstance();
        // Both controllers come from the app-wide AppController rather than being built here, and
        // closeConnections is what shuts them.
        dockConnection = ac.getDockConnection(this);
        remoteConnection = ac.getRemoteConnection(this);
        // Overrides BLE command byte arrays with hex values from the "Blecommand" configuration
        Properties prop = ConfigManager.getInstance().getSection("Blecommand");
        if (prop != null) {
            ArrayList<String> keyArray = new ArrayList<>();
            ArrayList<byte[]> valueArray = new ArrayList<>();
            // Each value is a comma-separated list of hex tokens. A three-token value yields a
            // three-byte array, and a token "FF" parses to 255, which the byte cast turns into -1.
            for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                keyArray.add((String) entry.getKey());
                String[] strList = ((String) entry.getValue()).split(",");
                byte[] byteList = new byte[strList.length];
                for (int i = 0; i < strList.length; i++) {
                    // A token that isn't valid hex makes Integer.parseInt throw
                    // NumberFormatException; only the reflection exceptions below are caught.
                    byteList[i] = (byte) Integer.parseInt(strList[i], 16);
                }
                valueArray.add(byteList);
            }
            try {
                Class<?> cls = Class.forName("app.bluetooth.CommandCodes");
                for (int i = 0; i < keyArray.size(); i++) {
                    Field field = cls.getDeclaredField(keyArray.get(i));
                    // The null receiver means each key must name a static field of CommandCodes.
                    // An unknown name stops the loop at that key, so later keys stay unpatched.
                    field.set(null, valueArray.get(i));
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // Stops any previous scanner before it is replaced.
        if (connectManager != null) {
            connectManager.stopScan();
        }
        connectManager = new app.analytics.BluetoothDeviceScanner(this, deviceType);
        connectManager.setListener(new DeviceScanListener(this));
        // Runs only when the checker is enabled and the "Gw" section's connectCheckVersion is
        // exactly the string "true".
        if (VersionChecker.getInstance().isVersionCheckOpen() && "true".equals(ConfigManager.getInstance().getString("Gw", "connectCheckVersion"))) {
            VersionChecker.getInstance().checkInBackground(this);
        }
        connectHelper = new app.plugin.PluginHost();
        connectHelper.attachActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared before the check so that openDeviceScreen can proceed when ScanList returns OK.
        paused = false;
        if (requestCode == 100 && resultCode == RESULT_OK) {
            openDeviceScreen();
        }
    }

    @Override
    public void onBackPressed() {
        // Links stay open when the screen was launched with a "From" extra. super is not called;
        // instead the screen finishes itself after 50 ms.
        if (fromSource == null) {
            closeConnections();
        }
        enableView(dockImage);
        enableView(remoteImage);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    finish();
                }
            }
        }, 50L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log("onDestroy");
        dockImage = null;
        remoteImage = null;
        enterText = null;
        moreText = null;
        listText = null;
        // With the handler set to null, any code here that posts to it later would fail.
        handler = null;
        connectHelper = null;
        // Replacing the content with an empty View lets the inflated layout be released.
        setContentView(new android.view.View(this));
        System.gc();
        System.runFinalization();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log("onNewIntent");
        // Drops every pending task, including the refresh loop, the dock poll and the queued
        // connect attempts.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
        log("onPause");
        // Scanning stops whenever the screen loses the foreground. onResume restarts it through
        // the permission and location checks.
        connectManager.stopScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // onResume follows and runs checkLocationSettings through requestLocationPermission.
                permissionRequested = false;
            } else if (PermissionUtils.shouldShowRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // A refusal, with or without a rationale, shows the settings dialog.
                // permissionRequested stays true, so onResume does not prompt again.
                showLocationPermissionDialog(this);
            } else {
                showLocationPermissionDialog(this);
            }
        }
    }

    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
        Analytics.getInstance().trackScreen(this, this.getString(R.string.ga_fiebot_connect));
        // An already connected link puts the screen straight into state 1, so resetConnection
        // scans and redraws instead of waiting for a tap.
        if (dockConnection.connected || remoteConnection.connected) {
            connectState = 1;
        }
        if (!permissionRequested) {
            requestLocationPermission();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        log("onStop");
        // Clearing the queue stops the countdown loop, the dock poll and pending connect attempts
        // while the screen is hidden.
        handler.removeCallbacksAndMessages(null);
    }
}
