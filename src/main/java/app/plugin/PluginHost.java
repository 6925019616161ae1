/*
 * Loads an optional Plugin by reflection from the class name in AppConfig and forwards the attach,
 * index, data and process calls to it. When no plugin loads, each call does nothing, except
 * process, which still reports completion.
 */
package app.plugin;

import android.app.Activity;

import app.bluetooth.BluetoothController;
import app.analytics.AppConfig;

/**
 * The host class that accepts plugin if exists
 */
public class PluginHost {
    private Plugin plugin;

    public PluginHost() {
        // read the plugin class name from the app config
        AppConfig config = AppConfig.getInstance();
        String className = config.getDeviceUpgradeClassName();

        Plugin tPlugin;
        try {
            // Any failure, such as a null or unknown name, a class that is not a Plugin, or one
            // without a public no-arg constructor, leaves plugin null instead of throwing.
            tPlugin = (Plugin)Class.forName(className).newInstance();
        } catch (Exception e) {
            tPlugin = null;
        }

        plugin = tPlugin;
    }

    public void attachActivity(Activity activity) {
        Plugin plugin = this.plugin;
        if (plugin != null) {
            plugin.attach(activity);
        }
    }

    public void setIndex(int index) {
        Plugin plugin = this.plugin;
        if (plugin != null) {
            plugin.setIndex(index);
        }
    }

    public void sendData(byte[] data) {
        Plugin plugin = this.plugin;
        if (plugin != null) {
            plugin.sendData(data);
        }
    }

    public void process(BluetoothController controller, CompletionCallback callback) {
        Plugin plugin = this.plugin;
        if (plugin != null) {
            plugin.process(controller, callback);
        }
        else if (callback != null) {
            callback.onFinished();
        }
    }


    /**
     * A callback for plugin
     */
    public interface CompletionCallback {
        void onFinished();
    }
}
