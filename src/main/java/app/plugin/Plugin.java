package app.plugin;

import android.content.Context;

import app.bluetooth.BluetoothController;

/**
 * An interface of plugin
 */
public interface Plugin {
    /**
     * Attach the context for plugin
     */
    void attach(Context context);

    /**
     * Set the index for plugin
     */
    void setIndex(int index);

    /**
     * Pass data to the plugin
     */
    void sendData(byte[] data);

    /**
     * Start process with controller
     */
    void process(BluetoothController controller, PluginHost.CompletionCallback callback);
}
