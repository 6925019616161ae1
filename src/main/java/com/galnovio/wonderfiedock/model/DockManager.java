/*
 * Holds the catalogue of dock models and starts the screen for a chosen one. A lazily built
 * singleton parses the bundled "dock" asset once into modelMap and modelKeys, both in file order,
 * and looks up the connect and shutter activity classes by name. The user's own list is saved as a
 * JSON array in settings preferences and read back filtered against modelKeys. openDockList opens
 * the only model directly or starts a list screen picked by configuration; openModel branches on
 * the model's sdkId, passes its product lists to ProductConfig and starts the resolved activity.
 */
package com.galnovio.wonderfiedock.model;

import android.os.Build;
import android.text.TextUtils;

import app.device2.ProductConfig;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfiedock.R;
import com.galnovio.wonderfiedock.gui.DockListActivity;
import com.galnovio.wonderfiedock.gui.DockSwitchActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DockManager {
    /**
     * Models by their JSON "key", iterated in insertion order; modelKeys holds the same keys as a
     * list for index access and membership checks.
     */
    private LinkedHashMap<String, DockModel> modelMap = new LinkedHashMap<>();
    private ArrayList<String> modelKeys = new ArrayList<>();
    /**
     * Resolved by class name at run time; left null when the class can't be loaded.
     */
    private Class connectClass;
    private Class shutterClass;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that happen once and thread-safely.
     */
    private static class SingletonHolder {
        private static DockManager instance = new DockManager();
    }

    public static DockManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Parse failures are logged and leave the catalogue partly or wholly empty instead of
     * throwing.
     */
    DockManager() {
        ensureConnectClass();
        if (shutterClass == null) {
            try {
                shutterClass = Class.forName("com.torrodor.shutter.Main");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // 解析机型 JSON
        if (AssetReader.readAsset("dock") != null) {
            try {
                JSONArray jsonArray = new JSONArray(AssetReader.readAsset("dock"));
                int jsonLength = jsonArray.length();
                for (int i = 0; i < jsonLength; i++) {
                    // Nested try blocks limit the damage: a bad model object skips only that
                    // model, a bad group skips that group, and unparsable text skips everything.
                    try {
                        String name = jsonArray.getJSONObject(i).getString("name");
                        JSONArray model = jsonArray.getJSONObject(i).getJSONArray("dock");
                        int length = model.length();
                        for (int ii = 0; ii < length; ii++) {
                            try {
                                DockModel dockModel = new DockModel();
                                JSONObject modelObj = model.getJSONObject(ii);
                                String sdkModel = modelObj.getString("key");
                                String sdkName = modelObj.getString("name");
                                String sdkId = modelObj.getString("sdkId");
                                String sdkRef = modelObj.getString("sdkRef");
                                String icon = modelObj.getString("icon");
                                String label = modelObj.getString("label");
                                List<String> supportDocks = parseStringList(modelObj, "supportDocks");
                                List<String> supportRemotes = parseStringList(modelObj, "supportRemotes");
                                dockModel.setName(sdkName);
                                dockModel.setDockName(name);
                                dockModel.setSdkId(sdkId);
                                dockModel.setSdkRef(sdkRef);
                                dockModel.setIcon(icon);
                                dockModel.setLabel(label);
                                dockModel.setSupportDocks(supportDocks);
                                dockModel.setSupportRemotes(supportRemotes);
                                modelMap.put(sdkModel, dockModel);
                                modelKeys.add(sdkModel);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the array under the key as strings, or null when the key is missing, the array is
     * empty or an element fails to read; ["a","b"] gives [a, b] and [] gives null.
     */
    private List<String> parseStringList(JSONObject json, String ket) {
        if (json.has(ket)) {
            try {
                JSONArray jsonArray = json.getJSONArray(ket);
                int length = jsonArray.length();
                if (length > 0) {
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        list.add(jsonArray.getString(i));
                    }
                    return list;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static final String CONNECT_CLASS = "com.torrodor.device.Connect";

    /**
     * Only looks up while still null, so a failed lookup is tried again on each later call. A
     * non-empty configured name replaces the default.
     */
    private void ensureConnectClass() {
        if (connectClass == null) {
            try {
                String clsName = ConfigManager.getInstance().getString("WonderfieDock", "connectClass");
                if (TextUtils.isEmpty(clsName)) {
                    clsName = CONNECT_CLASS;
                }
                connectClass = Class.forName(clsName);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 添加到我的Dock
     */
    public void addToMyModels(String key) {
        // Moves the key to the front: stored [A, B, C] with B added becomes [B, A, C]. The loaded
        // list already has no unknown keys or duplicates. A key outside the catalogue is still
        // saved, but the next load drops it.
        List<String> list = loadMyModels();
        if (list.contains(key)) {
            list.remove(key);
        }
        list.add(0, key);
        saveMyModels(list);
    }

    /**
     * 从我的Dock中移除
     */
    public void removeFromMyModels(String key) {
        List<String> list = loadMyModels();
        // Saves only when the key was present, so removing an unknown key writes nothing.
        if (list.contains(key)) {
            list.remove(key);
            saveMyModels(list);
        }
    }

    public Class getConnectClass() {
        ensureConnectClass();
        return connectClass;
    }

    public DockModel getModel(String key) {
        return modelMap.get(key);
    }

    /**
     * These return the manager's own collections, so a caller that changes them changes the
     * catalogue.
     */
    public LinkedHashMap<String, DockModel> getModelMap() {
        return modelMap;
    }

    public List<String> getModelKeys() {
        return modelKeys;
    }

    private static final String PREF_KEY_MY_MODELS = "dock_my_models";

    private void saveMyModels(List<String> myList) {
        JSONArray array = new JSONArray();
        for (String key : myList) {
            array.put(key);
        }
        // Stored as JSON array text under PREF_KEY_MY_MODELS, the form loadMyModels parses.
        NetworkClient.getSettingsPrefs().edit().putString(PREF_KEY_MY_MODELS, array.toString()).apply();
    }

    public List<String> loadMyModels() {
        List<String> result = new ArrayList<>();
        try {
            // With nothing stored, the empty array parses to an empty list.
            String defaultValue = "[]";
            String myModels = NetworkClient.getSettingsPrefs().getString(PREF_KEY_MY_MODELS, defaultValue);
            JSONArray array = new JSONArray(myModels);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                String key = array.getString(i);
                // 过滤机型，去掉已删除但存储中可能遗弃的机型Key
                if (modelKeys.contains(key)) {
                    // 去重
                    if (!result.contains(key)) {
                        result.add(key);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isConnectAvailable() {
        // Retries the lookup, so this turns true once the class can be loaded.
        ensureConnectClass();
        return connectClass != null;
    }

    public boolean openModel(final BaseActivity activity, DockModel model) {
        if (model == null) {
            return false;
        }
        // False for a null model, an unresolved connect class or an unknown sdkId. A known sdkId
        // gives true even when only the unsupported-system dialog appears.
        boolean result = true;
        // 判断机型类别
        String sdkId = model.getSdkId();
        String productName = model.getSdkRef();
        List<String> supportDocks = model.getSupportDocks();
        List<String> supportRemotes = model.getSupportRemotes();

        boolean connAvailable = isConnectAvailable();
        if (connAvailable) {
            // Set before branching; these may be null when the JSON omitted the arrays or left
            // them empty.
            ProductConfig.setProductList(supportDocks);
            ProductConfig.setAltProductList(supportRemotes);

            if ("FieBot".equals(sdkId)) {// FieBot
                openFieBot(activity, productName);
            } else if ("Stick".equals(sdkId)) {// Stick
                if (isConnectAvailable()) {
                    // Below API 18 the connect screen isn't started; a dialog says the system is
                    // unsupported.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        CommonDialog commonDialog = new CommonDialog(activity);
                        commonDialog.setMessage(R.string.fiebot_system_unsupport);
                        commonDialog.setPositiveButton(android.R.string.ok, null);
                        commonDialog.show();
                    } else {
                        activity.showToastRes(R.string.ga_home_dock_camera_stick);
                        ProductConfig.setChoiceProduct(activity, productName);
                        ensureConnectClass();
                        activity.startActivityByClass(null, connectClass);
                    }
                }
            } else if ("Shutter".equals(sdkId)) {// Shutter
                if (isConnectAvailable()) {
                    activity.showToastRes(R.string.ga_home_dock_camera_shutter);
                    // The constructor's lookup may have failed, so it is retried before starting
                    // the activity.
                    if (shutterClass == null) {
                        try {
                            shutterClass = Class.forName("com.torrodor.shutter.Main");
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    activity.startActivityByClass(null, shutterClass);
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public void openDockList(final BaseActivity activity) {
        // Only the text "true", in any case, forces the list; a missing value counts as false.
        boolean listForce = "true".equalsIgnoreCase(ConfigManager.getInstance().getString("WonderfieDock", "listForce"));
        boolean activityCall = false;
        if (!listForce) {
            List<String> keys = getInstance().getModelKeys();
            // Exactly one model skips the chooser and opens directly, without the select-model
            // toast.
            if (keys.size() == 1) {
                // 仅提供一个机型时，不显示选择界面，直接打开该机型
                String key = keys.get(0);
                openModel(activity, getModel(key));
                activityCall = true;
            }
        }
        if (!activityCall) {
            Class switchClass = null;
            String listType = ConfigManager.getInstance().getString("WonderfieDock", "listType");
            // "switch" and "custom" are matched ignoring case; any other value, or none, gives
            // DockListActivity.
            if ("switch".equalsIgnoreCase(listType)) {
                switchClass = DockSwitchActivity.class;
            } else if ("custom".equalsIgnoreCase(listType)) {
                try {
                    String listClass = ConfigManager.getInstance().getString("WonderfieDock", "listClass");
                    // If the configured class can't be loaded, nothing starts, but the toast below
                    // still shows.
                    switchClass = Class.forName(listClass);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                switchClass = DockListActivity.class;
            }
            if (switchClass != null) {
                activity.startActivityByClass(null, switchClass);
            }
            activity.showToastRes(R.string.wf_dock_select_model);
        }
    }

    /**
     * Does nothing when the connect class can't be resolved. Otherwise, like openModel's second
     * sdkId branch, it shows the unsupported dialog below API 18, or records productName in
     * ProductConfig and starts the connect activity.
     */
    public void openFieBot(final BaseActivity activity, String productName) {
        boolean connAvailable = isConnectAvailable();
        if (connAvailable) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                CommonDialog commonDialog = new CommonDialog(activity);
                commonDialog.setMessage(R.string.fiebot_system_unsupport);
                commonDialog.setPositiveButton(android.R.string.ok, null);
                commonDialog.show();
            } else {
                activity.showToastRes(R.string.ga_home_dock_camera);
                ProductConfig.setChoiceProduct(activity, productName);
                ensureConnectClass();
                activity.startActivityByClass(null, connectClass);
            }
        }
    }
}
