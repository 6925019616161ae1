/*
 * Shared base for the live setup screens: a portrait-locked activity with a camera preview behind
 * a content panel that subclasses fill through showInputView. readArguments reads the
 * LiveCameraParams and creates the handler, the dock controller, the camera view and an
 * orientation listener. onResume then enables the listener, scans for a dock over Bluetooth if
 * none is connected, applies rotation and mirroring, shows the subclass panel and starts the
 * camera; onPause undoes this. Device orientation is snapped to quarter turns in baseRotation,
 * which drives the panel and dialog rotation and the axis along which the preview is mirrored.
 */
package com.torrodor.gui;

import android.bluetooth.BluetoothDevice;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.analytics.BluetoothDeviceScanner;
import app.bluetooth.DockController;
import app.device2.DeviceModelChecker;
import app.device2.ProductConfig;
import app.dialog.LoadingDialog;
import app.dialog.RotationController;

import com.torrodor.camera.CameraParams;
import com.torrodor.hohemstudiox.R;
import com.torrodor.live.LiveCameraParams;
import com.torrodor.lib.PrefUtils;
import com.torrodor.rotate.ui.RotateLayout;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;

import java.util.Iterator;
import java.util.Map;

public abstract class CreateLiveBaseActivity extends MemberLoginBaseActivity{
    
    /**
     * Created in readArguments. It is used for the delayed mirror update, for dismissing tips and
     * for posts from worker threads.
     */
    protected Handler handler;
    private BluetoothDeviceScanner bluetoothScanner;
    protected RelativeLayout contentLayout;
    protected LiveCameraParams liveParams;
    protected CameraParams cameraParams;
    protected CameraView cameraView;
    private RotateLayout rotateLayout;
    DockController dockManager;
    
    /**
     * Device orientation snapped to 0, 90, 180 or 270 by the orientation listener.
     */
    protected int baseRotation = 0;
    /**
     * Inverse of uiRotation, applied to the loading dialog.
     */
    protected int counterRotation = 0;
    /**
     * Panel rotation: baseRotation plus the display rotation, modulo 360.
     */
    protected int uiRotation = 0;
    protected RotationController orientationController;
    
    /**
     * Posted with a delay by updateRotation, so a burst of orientation changes leads to a single
     * mirror update.
     */
    private Runnable rotationUpdater = () -> updateCameraMirror();
    /**
     * True between onResume and onPause. Bluetooth callbacks check it, and updateCameraMirror uses
     * it to choose between the preview and stream mirror settings.
     */
    boolean resumed = false;
    private OrientationEventListener orientationListener;

    @Override
    protected int getContentViewRes() {
        return R.layout.gw_create_live;
    }

    /**
     * The analytics page of each live setup screen is its class name.
     */
    @Override
    protected String getPageName() {
        return getClass().getSimpleName();
    }
    
    /**
     * Stores the params under the same key that readArguments reads them from.
     */
    public static Bundle createArguments(LiveCameraParams params) {
        Bundle args = new Bundle();
        args.putParcelable(LiveCameraParams.class.getCanonicalName(), params);
        return args;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // onPause relies on readArguments having created the listener.
        orientationListener.disable();
        
        LoadingDialog.release();
        // The scanner is stopped and dropped, so that onResume starts a fresh one.
        BluetoothDeviceScanner scanner = bluetoothScanner;
        if (scanner != null) {
            scanner.stopScan();
            bluetoothScanner = null;
        }
        if (cameraView != null) {
            cameraView.stopCamera();
        }
    }
    
    /**
     * Converts the display rotation to degrees. For subclasses that rotate their UI, it combines
     * this with baseRotation: base 90 on display 0 gives uiRotation 90 and counterRotation 270.
     * The mirror update is then rescheduled 50 ms later, after any pending one is removed.
     */
    private void updateRotation() {
        int screenOrientation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (screenOrientation) {
        case Surface.ROTATION_0: degrees = 0; break;
        case Surface.ROTATION_90: degrees = 90; break;
        case Surface.ROTATION_180: degrees = 180; break;
        case Surface.ROTATION_270: degrees = 270; break;
        }
        
        if (shouldRotateUi()) {
            uiRotation = (baseRotation + degrees) % 360;
            counterRotation = (360 - uiRotation) % 360;
            if (rotateLayout != null) {
                rotateLayout.setAngle(uiRotation);
            }
            if (orientationController != null) {
                orientationController.setRotation(uiRotation);
            }
            if (LoadingDialog.isCreated()) {
                LoadingDialog.setRotation(counterRotation);
            }
        }
        
        if (handler != null) {
            handler.removeCallbacks(rotationUpdater);
            handler.postDelayed(rotationUpdater, 50);
        }
    }

    /**
     * Flips the preview across one axis: with baseRotation 0 or 180 it scales X by -1, and with 90
     * or 270 it scales Y by -1. Both scales are reset to 1 first, so a flip left on the other axis
     * after a turn is cleared.
     */
    private void updateCameraMirror() {
        boolean isLandscape = baseRotation % 180 == 0;
        boolean shouldMirror;
        if (resumed) {
            shouldMirror = liveParams.isPreviewMirror();
        } else {
            shouldMirror = liveParams.isStreamMirror();
        }
        View view = cameraView;
        if (view != null) {
            view.setScaleX(1);
            view.setScaleY(1);
            if (isLandscape) {
                view.setScaleX(shouldMirror ? -1 : 1);
            } else {
                view.setScaleY(shouldMirror ? -1 : 1);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        // Scans only while no dock is connected; the scan listener stops the scan once one is.
        if (!dockManager.getDockConnection().connected) {
            startBluetoothScan();
        }
        
        updateRotation();
        showInputView();
        // Applies the mirror at once, so the preview is right without waiting for the 50 ms update
        // that updateRotation scheduled. Since resumed was just set, the preview mirror setting
        // applies.
        boolean isLandscape = baseRotation % 180 == 0;
        boolean shouldMirror;
        if (resumed) {
            shouldMirror = liveParams.isPreviewMirror();
        } else {
            shouldMirror = liveParams.isStreamMirror();
        }
        View view = cameraView;
        if (view != null) {
            view.setScaleX(1);
            view.setScaleY(1);
            if (isLandscape) {
                view.setScaleX(shouldMirror ? -1 : 1);
            } else {
                view.setScaleY(shouldMirror ? -1 : 1);
            }
        }
        // The view is null when readArguments removed it for lack of camera parameters.
        if (cameraView != null) {
            cameraView.startCamera();
        }
    }
    
    protected abstract void showInputView();
    
    protected abstract boolean shouldRotateUi();
    
    /**
     * Releases the camera before finishing and suppresses the exit animation; back presses end
     * here too.
     */
    protected void exitLive() {
        if (cameraView != null) {
            cameraView.stopCamera();
        }
        finish();
        overridePendingTransition(0, 0);
    }
    
    /**
     * Shows message in the shared loading dialog, turned by counterRotation, and dismisses it
     * after time milliseconds if it is still showing. style is passed to the dialog.
     */
    protected void showTip(String title, String message, int style, int time) {
        LoadingDialog.init(this);
        LoadingDialog.showMessage(this, null, message, style);
        LoadingDialog.setRotation(counterRotation);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (LoadingDialog.isCreated() && LoadingDialog.getDialog().isShowing()) {
                    LoadingDialog.getDialog().dismiss();
                }
            }
        }, time);
    }
    
    @Override
    public void onBackPressed() {
        exitLive();
    }
    
    /**
     * Connects to device only if it matches the chosen product and more than 1000 ms have passed
     * since lastDownloadingTime; with 0 the time test always passes. On connecting it stores the
     * address under Select_Dock_Address, saves the device name and returns true.
     */
    static boolean tryConnectDevice(CreateLiveBaseActivity activity, long lastDownloadingTime, BluetoothDevice device) {
        boolean result = false;
        if (DeviceModelChecker.matchesDevice(activity, ProductConfig.getChoiceProduct(activity), device)
                && System.currentTimeMillis() - lastDownloadingTime > 1000) {
            activity.dockManager.getDockConnection().connect(device, "1");
            activity.dockManager.getDockConnection().setSelectedName(DockController.getDeviceName(activity, device));
            PrefUtils.savePreference(activity, "TorroDor", "Select_Dock_Address", device.getAddress(), false);
            DockController.saveDeviceName(activity, activity.dockManager.getDockConnection().getSelectedName(), device.getAddress());
            result = true;
        }
        return result;
    }
    
    final void startBluetoothScan() {
        if (isFinishing() || !resumed) {
            return;
        }
        // A one-element array, so that the listener below can update the time of the last connect.
        final long[] lastDownloadTime = {0};
        // Any earlier scanner is stopped before it is replaced.
        if (bluetoothScanner != null) {
            bluetoothScanner.stopScan();
        }
        bluetoothScanner = new BluetoothDeviceScanner(this, ProductConfig.getChoiceProduct(this));
        bluetoothScanner.setListener(new BluetoothDeviceScanner.ScanListener() {

            @Override
            public void onDevicesUpdated(Map<String, BluetoothDevice> map1, Map<String, BluetoothDevice> map2) {
                // While no dock is connected, each device in the first map is tried in turn, and
                // the loop stops at the first successful connect. Once a dock is connected,
                // further updates stop the scan. Finishing or pausing the activity ends the loop
                // at once.
                if((dockManager.getDockConnection() != null) && (!dockManager.getDockConnection().connected) ){
                    if (isFinishing() || !resumed) {
                        return;
                    }
                    Iterator<Map.Entry<String, BluetoothDevice>> foundDevice = map1.entrySet().iterator();
                    while (foundDevice.hasNext()) {
                        if (isFinishing() || !resumed) {
                            return;
                        }
                        Map.Entry<String, BluetoothDevice> entry = foundDevice.next();
                        BluetoothDevice device = entry.getValue();
                        if (isFinishing() || !resumed) {
                            return;
                        }
                        if (tryConnectDevice(CreateLiveBaseActivity.this, lastDownloadTime[0], device)) {
                            lastDownloadTime[0] = System.currentTimeMillis();
                            break;
                        }
                    }
                }else{
                    if(bluetoothScanner != null) {
                        bluetoothScanner.stopScan();
                    }
                }
            }

            @Override
            public void onScanUnavailable(boolean btEnabled, boolean hasBLE, boolean locationEnabled) {
            }
            
            @Override
            public void onScanReady() {
            }
        });
        bluetoothScanner.startScan();
    }

    @Override
    protected void readArguments(Bundle args) {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        
        // The key matches the one used in createArguments.
        liveParams = getIntent().getParcelableExtra(LiveCameraParams.class.getCanonicalName());
        if (liveParams == null) {
            // The plug-in camera (RtspActivity) opens the live screens with no parameters: no preview.
            liveParams = new LiveCameraParams(null);
        }
        cameraParams = liveParams.getCameraParams();
        handler = new Handler();
        dockManager = new DockController(this);
        dockManager.setDockConnectListener(new CreateLiveStateListener(this));
        cameraView = (CameraView) findViewById(R.id.cameraSurfaceView);
        // Camera params decide the camera, and isEnabled selects camera id 1. Without params the
        // preview view is removed from the layout and the field is set to null, which is why every
        // later use checks cameraView for null.
        if (cameraParams != null) {
            cameraView.setUseFrontCamera(cameraParams.isEnabled());
        } else {
            cameraView.stopCamera();
            ViewGroup vg = (ViewGroup) cameraView.getParent();
            vg.removeView(cameraView);
            cameraView = null;
        }
        rotateLayout = (RotateLayout) findViewById(R.id.rotateLayoutOuter);
        contentLayout = (RelativeLayout) rotateLayout.findViewById(R.id.rlOuter);
        
        // Created here and enabled in onResume. onResume and onPause use it without a null check.
        orientationListener = new OrientationEventListener(this) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == -1) {
                    // Device orientation not known.
                    return;
                }
                
                // Only a turn of more than 60 degrees away from baseRotation counts, measured the
                // short way round the circle. From base 0, a reading of 70 snaps to (70 + 45) / 90
                // * 90 % 360 = 90. A reading of 350 is 10 degrees away and is ignored, and 300 is
                // exactly 60 away and is also ignored.
                int angle = Math.abs(orientation - baseRotation);
                int diff = angle > 180 ? 360 - angle : angle;
                if (diff > 60) {
                    orientation = (orientation + 45) / 90 * 90 % 360;
                    if(orientation != baseRotation) {
                        baseRotation = orientation;
                        updateRotation();
                    }
                }
            }
        };
    }
    
    @Override
    protected void onPreCreate(Bundle args) {
        super.onPreCreate(args);
        // The activity stays portrait; turns are handled through the orientation listener instead.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
