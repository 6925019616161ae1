/*
 * Lists dock models in named groups and keeps a "my docks" row of saved models above them, with an
 * arrow that collapses or expands the full list. `readArguments` builds the groups, wires the
 * views and, when Bluetooth LE is on, schedules an automatic selection task. `refreshMyDocks`
 * rebuilds the saved row each time the activity resumes. `setScanning` runs a Bluetooth LE scan
 * whose callback maps advertised device names to model ids through `resolveDockModel` and collects
 * them in `scannedNames`. Choosing a saved dock goes through `connectDock`, which logs an
 * analytics event and asks `DockManager` to open the model. Config flags under "WonderfieDock"
 * control home mode, the saved row, version text and the logo.
 */
package com.galnovio.wonderfiedock.gui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device2.ProductConfig;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.manager.Analytics;
import com.galnovio.wonderfie.manager.VersionChecker;
import com.galnovio.wonderfiedock.model.DockManager;
import com.galnovio.wonderfiedock.model.DockModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DockListActivity extends BaseActivity {
    /**
     * Set in `readArguments` to false only when the "myDocks" config value is exactly "disable".
     * When it is false, the saved row is never filled.
     */
    boolean myDocksEnabled = true;
    private List<String> groupNames = new ArrayList<>();
    /**
     * Parallel to `groupNames`: the id list at index i belongs to the group name at index i.
     */
    private List<List<String>> groupedDockIds = new ArrayList<>();
    private LinearLayout myDocksContainer;
    private LinearLayout dockContainer;
    private LinearLayout titleLayout;
    private ImageView arrowView;
    private ImageLoader imageLoader;
    /**
     * Lets `refreshMyDocks` collapse the full list only on its first run, so later resumes keep
     * whatever state the user chose with the arrow.
     */
    private boolean firstLoad = true;
    Handler handler;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback scanCallback;
    /**
     * Created in `readArguments` only when the device reports Bluetooth LE support and the scan
     * condition holds. Holds each resolved model id at most once per scan.
     */
    ArrayList<String> scannedNames;
    @Override
    protected int getContentViewRes() {
        return R.layout.wf_dock_list;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_dock_select_model);
    }

    /**
     * In home mode (config "home" equal to "true") the back button is hidden. Any other value,
     * including a missing one, shows it.
     */
    @Override
    protected boolean isBackButtonShown() {
        return !"true".equals(
                ConfigManager.getInstance().
                        getString("WonderfieDock", "home")
        );
    }

    /**
     * The callback is built once and then reused, because `stopLeScan` must receive the same
     * instance that `startLeScan` was given. Starting clears `scannedNames` so each scan collects
     * fresh results. With no adapter, both branches do nothing.
     */
    @TargetApi(18)
    public void setScanning(final boolean enable) {
        if (scanCallback == null) {
            /**
             * 扫描结果回调
             */
            scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    Log.logWarning(getClass(), new StringBuilder("deviceName:")
                            .append(device.getName()).toString());
                    // Names that do not resolve give null and are dropped. The `contains` check
                    // keeps duplicate advertisements of the same model from being added twice.
                    String modelId = resolveDockModel(DockListActivity.this, device);
                    if (modelId != null && !scannedNames.contains(modelId)) {
                        scannedNames.add(modelId);
                    }
                }
            };
        }
        // reset
        if (enable) {
            // reset
            scannedNames.clear();
            if (bluetoothAdapter != null) {
                bluetoothAdapter.startLeScan(scanCallback);
            }
        } else {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(scanCallback);
            }
        }
    }

    /**
     * Resolves in two steps. First, the advertised name is mapped to an SDK reference string; this
     * happens only when `DockManager` allows connecting and `ProductConfig` lists the name.
     * Second, the first model key whose model has that `getSdkRef` value is returned. For example,
     * "FieBot-Dock2" maps to "Fiebot2L", and the id of the first model with that SDK reference is
     * returned. Devices with no name, names not in the product list, and names with no matching
     * model all give null.
     */
    static String resolveDockModel(DockListActivity activity, BluetoothDevice device) {
        String scanName = device.getName();
        String deviceName = null;
        String modelId = null;
        if (scanName != null) {
            if(DockManager.getInstance().isConnectAvailable()) {
                // Every branch below overwrites the initial "Gimbal-D1". A listed name that
                // matches none of the cases ends as null. Some names are compared ignoring case
                // (for example "Gimbal-Dock") and others exactly (for example "Genie-Dock").
                if(ProductConfig.isInProductList(scanName)) {
                    deviceName = "Gimbal-D1";
                    if ("FieBot-Dock".equals(scanName)) {
                        deviceName = "Fiebot";
                    } else if (      "Gimbal-Dock".equalsIgnoreCase(scanName)
                            || "AFI".equalsIgnoreCase(scanName)
                            || "GIMBAL_22".equalsIgnoreCase(scanName)
                            || "Gimbal-Dock2".equalsIgnoreCase(scanName)
                            || "SwiftCam-Live".equalsIgnoreCase(scanName)
                            || "RK-S8".equalsIgnoreCase(scanName)
                            || "SP-G6".equalsIgnoreCase(scanName)
                            || "PinChuang".equalsIgnoreCase(scanName)
                            || "wewow".equalsIgnoreCase(scanName)
                            || "sunfly".equalsIgnoreCase(scanName)
                            || "SUNFLY".equalsIgnoreCase(scanName)
                            || "AFI-V3".equalsIgnoreCase(scanName)
                            || "ZMO-GIMBAL".equalsIgnoreCase(scanName)) {
                        deviceName = "Gimbal";
                    } else if("Genie-Dock".equals(scanName)){
                        deviceName = "Genie_Ading";
                    } else if("GenieIR-Dock".equals(scanName) || "Genie-Dock3".equals(scanName)){
                        deviceName = "GenieIR";
                    } else if("Genie-AFu2".equals(scanName) || "A-Fu".equals(scanName)) {
                        deviceName = "A-Fu";
                    } else if ("Stick-Robot".equals(scanName)
                            || "WONEW BR17-BLE".equals(scanName)
                            || "Wonew BR17-BLE".equals(scanName)
                            || "BR7-BLE".equals(scanName)
                            || "Smart SelfieStick".equals(scanName)
                            || "Lumi Elfi".equals(scanName)
                            || "Selfie_Stick_BLE".equals(scanName)
                            || "Stick-RobotS".equals(scanName)
                            || "i-Smile_BLE".equals(scanName)) {
                        deviceName = "Selfie-Stick";
                    } else if ("Genie-Dock2".equals(scanName)
                            || "X Selfie-Dock".equals(scanName)
                            || "Picbot-Dock".equals(scanName)
                            || "Picbot-Dock-BLE".equals(scanName)
                            || " Picbot-Dock-BLE".equals(scanName)
                            || "FM360-Dock".equals(scanName)
                            || "S-photo-S".equals(scanName)
                            || "SP-G7".equals(scanName)) {
                        deviceName = "GenieRF";
                    } else if ("FieBot-Dock2L".equals(scanName)
                            || "FieBot-Dock2".equals(scanName)
                            || "FieBot-DockL1".equalsIgnoreCase(scanName)
                            || "FieBot-DockL1-CN".equalsIgnoreCase(scanName)) {
                        deviceName = "Fiebot2L";
                    } else if ("Gimbal-D1".equals(scanName)) {
                        deviceName = "Gimbal-D1";
                    } else {
                        deviceName = null;
                    }
                }
            }
            // Models that `getModel` returns as null are skipped. The first match in
            // `getModelKeys` order wins, so two models sharing an SDK reference resolve to the
            // earlier one.
            if (deviceName != null) {
                for (String sModelId : DockManager.getInstance().getModelKeys()) {
                    DockModel model = DockManager.getInstance().getModel(sModelId);
                    if (model == null) {
                        continue;
                    }
                    if (deviceName.equals(model.getSdkRef())) {
                        modelId = sModelId;
                        break;
                    }
                }
            }
        }
        return modelId;
    }

    /**
     * Inflates one icon-and-title tile for a dock id. The model must exist, because its icon and
     * name are read without a null check.
     */
    private View createDockView(LayoutInflater inflater, String dockId, ViewGroup parent) {
        DockModel dock = DockManager.getInstance().getModel(dockId);
        View itemImage = inflater.inflate(
                R.layout.wf_dock_item_dock, parent, false);
        ImageView icon = (ImageView) itemImage.findViewById(android.R.id.icon);
        // A bundled drawable whose name matches the icon string is preferred. When none is found,
        // the icon string goes to the image loader, which shows the grey placeholder until it
        // finishes.
        int resId = WFApp.getInstance().getDrawableId(dock.getIcon());
        if (resId > 0) {
            icon.setImageResource(resId);
        } else {
            imageLoader.displayImage(dock.getIcon(), (ImageView) itemImage
                    .findViewById(android.R.id.icon), null);
        }
        TextView dockName = (TextView) itemImage.findViewById(android.R.id.title);
        dockName.setText(WFApp.getInstance().getStringOrDefault(dock.getName()));
        return itemImage;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_dock_selfie_robot);
    }

    @Override
    protected int getTitleIconRes() {
        // Returns 0 when no "logo" config value is set, or when no drawable by that name is found
        // by `getDrawableId`.
        int resId = 0;
        String logo = ConfigManager.getInstance().getString("WonderfieDock", "logo");
        if (!TextUtils.isEmpty(logo)) {
            resId = WFApp.getInstance().getDrawableId(logo);
        }
        return resId;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // In home mode this activity also finishes itself explicitly after the default back
        // handling.
        if ("true".equals(ConfigManager.getInstance().
                getString("WonderfieDock", "home"))) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        setScanning(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshMyDocks();
    }

    /**
     * Stops scanning and drops every pending message and runnable on `handler`, including a
     * not-yet-run auto-select task posted from `readArguments`.
     */
    @Override
    protected void onStop() {
        super.onStop();
        setScanning(false);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends a "select" analytics event whose action depends on whether the choice was automatic or
     * a tap, with the model label as its label, then opens the model.
     */
    final void connectDock(String dockId, boolean autoConnect) {
        DockModel model = DockManager.getInstance().getModel(dockId);
        Analytics.getInstance().sendEventByResId(
                R.string.ga_dock_category_select,
                autoConnect ? R.string.ga_dock_action_auto_scan_dock : R.string.ga_dock_action_click,
                model.getLabel()
        );
        DockManager.getInstance().openModel(this, model);
    }

    /**
     * Static entry for manual selection; it always reports the choice as a click, not an
     * auto-scan.
     */
    static void selectDock(DockListActivity activity, String modelId) {
        activity.connectDock(modelId, false);
    }

    /**
     * Rebuilds the saved row from scratch on every call, so removals and additions made elsewhere
     * appear on resume. When nothing is saved, or the row is disabled, the full list and title are
     * forced visible so the screen is never empty.
     */
    private void refreshMyDocks() {
        if (myDocksEnabled) {
            myDocksContainer.removeAllViews();
            ArrayList<String> modelIds = (ArrayList<String>) DockManager.getInstance().loadMyModels();
            if (modelIds.size() > 0) {
                findViewById(R.id.ll_my_docks_outer).setVisibility(View.VISIBLE);
                // A spacer 2 dp wide and 1 px tall goes first. Because of it, the row's child
                // count is above zero whenever at least one saved model exists, and both
                // `updateArrowState` and the first-load check rely on that count.
                View divider = new View(this);
                myDocksContainer.addView(divider, new LinearLayout.LayoutParams(
                        JsonUtils.dpToPx(this, 2F), 1
                ));
                LayoutInflater inflater = LayoutInflater.from(this);
                for (final String dockId : modelIds) {
                    View imageView = createDockView(inflater,
                            dockId,
                            myDocksContainer);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectDock(DockListActivity.this, dockId);
                        }
                    });
                    // A long press opens a one-item dialog. Choosing "delete" removes the id from
                    // the saved list and rebuilds the row.
                    imageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            DockModel dock = DockManager.getInstance().getModel(dockId);
                            new AlertDialog.Builder(DockListActivity.this)
                                    .setTitle(WFApp.getInstance().getStringOrDefault(dock.getName()))
                                    .setItems(
                                            new String[]{
                                                    getString(R.string.wf_basic_delete)
                                            },
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which
                                                ) {
                                                    DockManager.getInstance().removeFromMyModels(dockId);
                                                    refreshMyDocks();
                                                }
                                            }
                                    )
                                    .create().show();
                            return true;
                        }
                    });
                    myDocksContainer.addView(imageView);
                }
            } else {
                findViewById(R.id.ll_my_docks_outer).setVisibility(View.GONE);
                dockContainer.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.ll_my_docks_outer).setVisibility(View.GONE);
            dockContainer.setVisibility(View.VISIBLE);
        }
        // The full list is collapsed only on the first call, and only if the saved row has
        // content. For example, with two saved docks the row holds the spacer plus two tiles, so
        // the count of 3 hides the list and title.
        if (firstLoad) {
            firstLoad = false;
            if (myDocksContainer.getChildCount() > 0) {
                dockContainer.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
            }
        }
        updateArrowState();
    }

    /**
     * The arrow shows only when the saved row has children. It points up while the full list is
     * expanded and down while it is collapsed.
     */
    private void updateArrowState() {
        if (arrowView != null) {
            if (myDocksContainer.getChildCount() > 0) {
                arrowView.setVisibility(View.VISIBLE);
            } else {
                arrowView.setVisibility(View.GONE);
            }
            if (dockContainer.getVisibility() == View.VISIBLE) {
                arrowView.setImageResource(R.drawable.wf_dock_arrow_up);
            } else {
                arrowView.setImageResource(R.drawable.wf_dock_arrow_down);
            }
        }
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        // Acts as the setup step: reads config, finds views, builds the grouped list, and may
        // schedule auto-selection. It must run before `onResume`, because `refreshMyDocks` uses
        // the containers found here.
        myDocksEnabled = !"disable".equals(
                ConfigManager.getInstance().getString("WonderfieDock", "myDocks"));
        handler = new Handler();
        titleLayout = (LinearLayout) findViewById(R.id.ll_title);
        dockContainer = (LinearLayout) findViewById(R.id.ll_dock);
        myDocksContainer = (LinearLayout) findViewById(R.id.ll_my_docks);
        arrowView = (ImageView) findViewById(R.id.iv_arrow);
        int backgroundId = WFApp.getInstance().getDrawableId("wf_dock_list_bg");
        if (backgroundId > 0) {
            findViewById(R.id.root).setBackgroundResource(backgroundId);
        }
        ColorDrawable defaultImage = new ColorDrawable(Color.parseColor("#e7e7e7"));
        imageLoader = new ImageLoader(FileStorage.dockDir(), defaultImage, true);
        // Groups model ids by `getDockName`, keeping the order in which each group first appears
        // in the map. For example, A in group X, B in Y and C in X give names [X, Y] and ids [[A,
        // C], [B]].
        for (Map.Entry<String, DockModel> entry : DockManager.getInstance().getModelMap().entrySet()) {
            String groupName = entry.getValue().getDockName();
            int index = groupNames.indexOf(groupName);
            List<String> dockIds;
            if (index == -1) {
                groupNames.add(groupName);
                dockIds = new ArrayList<>();
                groupedDockIds.add(dockIds);
            } else {
                dockIds = groupedDockIds.get(index);
            }
            dockIds.add(entry.getKey());
        }
        // Toggles the full list and title together and logs a hide-all or show-all event. The
        // arrow image is then updated to match.
        arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dockContainer.getVisibility() == View.VISIBLE) {
                    Analytics.getInstance().sendEventByResId(
                            R.string.ga_dock_category_select,
                            R.string.ga_dock_action_hide_all,
                            null
                    );
                    dockContainer.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.GONE);
                } else {
                    Analytics.getInstance().sendEventByResId(
                            R.string.ga_dock_category_select,
                            R.string.ga_dock_action_show_all,
                            null
                    );
                    dockContainer.setVisibility(View.VISIBLE);
                    titleLayout.setVisibility(View.VISIBLE);
                }
                updateArrowState();
            }
        });
        for (int i = 0, size = groupNames.size(); i < size; ++i) {
            String groupName = groupNames.get(i);
            List<String> dockIds = groupedDockIds.get(i);
            LayoutInflater inflater = LayoutInflater.from(this);
            View itemView = inflater.inflate(
                    R.layout.wf_dock_item, dockContainer, false);
            TextView nameTV = (TextView) itemView.findViewById(R.id.tv_name);
            nameTV.setText(WFApp.getInstance().getStringOrDefault(groupName));
            LinearLayout imagesLayout = (LinearLayout) itemView
                    .findViewById(R.id.ll_images);
            for (String dockId : dockIds) {
                View itemImage = createDockView(inflater, dockId, imagesLayout);
                // Tiles in the full list get a `DockRemoveListener` bound to this activity and the
                // dock id, not the `selectDock` handler used in the saved row.
                itemImage.setOnClickListener(new DockRemoveListener(this, dockId));
                imagesLayout.addView(itemImage);
            }
            dockContainer.addView(itemView);
        }
        TextView versionTv = (TextView) findViewById(R.id.versionTxt);
        if ("true".equals(ConfigManager.getInstance().
                getString("WonderfieDock", "hideVersion")
        )) {
            versionTv.setVisibility(View.GONE);
        } else {
            versionTv.setVisibility(View.VISIBLE);
            versionTv.setText(WFApp.getInstance().getVersionName());
        }
        // The background version check runs only in home mode, and only when the checker reports
        // that version checking is on.
        if (VersionChecker.getInstance().isVersionCheckOpen()
                && "true".equals(ConfigManager.getInstance().
                getString("WonderfieDock", "home"))) {
            VersionChecker.getInstance().checkInBackground(this);
        }
        // Bluetooth setup runs only when the saved row is disabled or already holds at least one
        // model. With an empty saved row, no auto-selection is scheduled.
        if (!myDocksEnabled ||
                ((ArrayList<String>) DockManager.getInstance().loadMyModels()).size() > 0) {
            if (getPackageManager().
                    hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                //校验蓝牙4.0
                bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
                scannedNames = new ArrayList<>();
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // The 100 ms delayed post leaves the scheduled task to `handler`, so `onStop`
                    // can cancel it if the activity goes away first.
                    handler.postDelayed(new DockAutoSelectTask(this), 100L);
                }
            }
        }
    }
}
