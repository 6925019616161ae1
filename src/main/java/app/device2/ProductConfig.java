/*
 * Answers per-product feature questions from two sources: flag maps registered with setConfig,
 * keyed by product model, and hard-coded model names used as fallbacks. The product lists come
 * from setProductList or, when unset or empty, are filled lazily from the DockController name
 * arrays. The chosen product is saved in the private "ALLProj" preferences under "ChoiceProduct",
 * and isCurrentGimbal reads that stored choice and passes it to the gimbal check. All state is
 * static and shared by every caller.
 */
package app.device2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bluetooth.DockController;

/**
 * A util class for config flags of each product
 */
public class ProductConfig {

    /**
     * Model name to key/value flags; stays null until setConfig or the first lookup creates it.
     */
    private static Map<String, Map<String, String>> configs;
    private static List<String> productList;
    private static List<String> altProductList;

    /**
     * Throws when the model has no map or its map lacks the key, so each caller picks its own
     * default. Only "true" or "1", in any case, give true: "TRUE" gives true, while "yes" or "0"
     * gives false.
     */
    public static boolean getConfigFlag(String productModel, String key) throws ConfigNotFoundException {
        if (configs == null) {
            configs = new HashMap<>();
        }
        Map<String, String> config = configs.get(productModel);
        if (config == null || config.containsKey(key) == false) {
            throw new ConfigNotFoundException("deviceName", key);
        }
        String flag = String.valueOf(config.get(key));
        return "true".equalsIgnoreCase(flag) ||
                "1".equalsIgnoreCase(flag);
    }

    /**
     * Get the chosen product
     */
    public static String getChoiceProduct(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ALLProj", Context.MODE_PRIVATE); // 私有数据
        // Returns the empty string when no product was ever saved.
        return preferences.getString("ChoiceProduct", "");
    }


    public static boolean isFiebot(String deviceName) {
        return "Fiebot".equals(deviceName) || "Fiebot2L".equals(deviceName);
    }

    public static boolean isCurrentGimbal(Context context) {
        return isGimbalProduct(getChoiceProduct(context));
    }

    public static boolean isGimbalProduct(String deviceName) {
        try {
            // A registered isGimbal flag wins over the name list, even when it is false; the names
            // are checked only when the entry or key is missing.
            return getConfigFlag(deviceName, "isGimbal");
        }
        catch (ConfigNotFoundException e) {
            return "Gimbal".equals(deviceName) ||
                    "Gimbal-D1".equals(deviceName) ||
                    "Gimbal_NoRemote".equals(deviceName);
        }
    }

    /**
     * Whether the product tracks at a fixed speed, so the custom tracking speed is not applied:
     * its "isFixedSpeed" flag; false when the product has no such entry.
     */
    public static boolean isFixedSpeedProduct(String deviceName) {
        try {
            return getConfigFlag(deviceName, "isFixedSpeed");
        } catch (ConfigNotFoundException e) {
            return false;
        }
    }

    public static boolean isGimbalD1(String deviceName) {
        return "Gimbal-D1".equals(deviceName);

    }
    public static boolean isSelfieStick(String deviceName) {
        return "Selfie-Stick".equals(deviceName) ||
                "Stick-Agan".equals(deviceName);
    }


    public static boolean isInProductList(String productName) {
        // An empty list counts as unset, so an empty list passed to setProductList is replaced by
        // the dockNames array on the next call.
        if (productList == null || productList.size()==0) {
            productList = Arrays.asList(DockController.dockNames);
        }
        return productList.contains(productName);
    }

    public static boolean isInAltProductList(String productName) {
        if (altProductList == null || altProductList.size()==0) {
            altProductList = Arrays.asList(DockController.remoteNames);
        }
        return altProductList.contains(productName);
    }

    /**
     * 设置设备选择
     */
    public static void setChoiceProduct(Context context, String productName) {
        SharedPreferences preferences = context.getSharedPreferences("ALLProj", Context.MODE_PRIVATE); // 私有数据
        preferences.edit().putString("ChoiceProduct", productName).apply();
    }

    public static void setConfig(String productName, Map<String, String> config) {
        if (configs == null) {
            configs = new HashMap<>();
        }
        configs.put(productName, config);
    }

    public static void setProductList(List<String> products) {
        productList = products;
    }

    public static void setAltProductList(List<String> products) {
        altProductList = products;
    }

}
