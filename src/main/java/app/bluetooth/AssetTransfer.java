/*
 * Sends an app asset to a Bluetooth device in blocks of up to 20 bytes, one block per
 * acknowledgement. start launches a worker thread that polls every 100 ms. While running is true,
 * the worker reads a block, writes it through the controller and clears running. handleResponse
 * takes six-byte replies: a reply equal to header sets running again, and any other six-byte reply
 * cancels the transfer. Outcomes are reported through TransferCallback.
 */
package app.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.torrodor.lib.PrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AssetTransfer {

    private Activity activity;
    private BluetoothController controller;
    private Thread worker;
    private InputStream stream;
    private int totalSize;
    private int bytesRead = 0;
    private int bytesSent = 0;
    private byte[] buffer;
    /**
     * volatile because the worker and handleResponse both write it from different threads; it
     * gates each block on its acknowledgement.
     */
    private volatile boolean running = false;
    private TransferCallback listener;
    private int blockCounter = 0;
    /**
     * The expected acknowledgement. Before each write the worker puts the block index in byte 3
     * and the block's XOR in byte 5, and byte 4 is never changed, so a matching reply reads 05 AF
     * 91 index 00 xor.
     */
    private byte[] header = new byte[]{0x05, (byte) 0xAF, (byte) 0x91, 0x00, 0x00, 0x00};
    private String onMessage;
    private String offMessage;

    public interface TransferCallback {
        void onStart(int totalSize);
        void onProgress(int progress);
        void onCancel();
        void onFinish();
    }

    /**
     * If the asset cannot be opened, stream stays null and totalSize stays 0.
     */
    public AssetTransfer(Activity activity, BluetoothController controller, String name) {
        this.activity = activity;
        this.controller = controller;
        AssetManager assetManager = activity.getAssets();
        try {
            this.stream = assetManager.open(name);
            this.totalSize = stream.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void log(String message) {
        // Diagnostic messages are discarded.
    }

    /**
     * Replies of any length other than 6 are ignored. onProgress receives bytesRead, which is the
     * size of the last block, not a running total.
     */
    public void handleResponse(byte[] data) {
        if (data == null || data.length <= 0) return;
        if (data.length == 6) {
            if (Arrays.equals(data, header)) {
                if (listener != null) listener.onProgress(bytesRead);
                // Once the counted bytes have all been sent, the final acknowledgement ends the
                // worker instead of releasing another block.
                if (bytesSent == totalSize) {
                    running = false;
                    // The worker has nothing left to send; stop its wait loop.
                    if (worker != null) worker.interrupt();
                    PrefUtils.savePreference(activity, "TorroDor", onMessage, Boolean.FALSE, false);
                } else {
                    running = true;
                }
            } else {
                // A six-byte reply that differs from header cancels the transfer: the worker is
                // interrupted and dropped, onMessage is stored as TRUE and offMessage as an empty
                // string. If setMessages was never called, these keys are null.
                running = false;
                if (worker != null && !worker.isInterrupted()) {
                    worker.interrupt();
                    worker = null;
                }
                PrefUtils.savePreference(activity, "TorroDor", onMessage, Boolean.TRUE, false);
                PrefUtils.savePreference(activity, "TorroDor", offMessage, "", false);
                if (listener != null) listener.onCancel();
            }
        }
    }

    public void setListener(TransferCallback listener) {
        this.listener = listener;
    }

    public void setMessages(String onMsg, String offMsg) {
        this.onMessage = onMsg;
        this.offMessage = offMsg;
    }

    public void start() {

        if (listener != null) listener.onStart(totalSize);
        running = true;

        // A new receiver is registered on every start call; each one unregisters itself.
        BatteryLevelReceiver batteryReceiver = new BatteryLevelReceiver(AssetTransfer.this);
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        activity.registerReceiver(batteryReceiver, batteryFilter);

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (bytesSent <= totalSize) {
                        Thread.sleep(100);
                        // An interrupt during sleep throws InterruptedException, which leaves the
                        // loop and closes the stream in finally.
                        if (!running) continue;
                        // A fresh zeroed buffer each time means unread slots leave the XOR
                        // unchanged. For example, a 3-byte read of 01 02 04 gives 07.
                        buffer = new byte[20];
                        try {
                            bytesRead = stream.read(buffer, 0, buffer.length);
                            bytesSent = bytesSent + bytesRead;

                            byte xorValue = 0;
                            if (buffer.length > 0 && buffer.length == 20) {
                                xorValue = AssetTransfer.this.buffer[0];
                                for (int index = 1; index < AssetTransfer.this.buffer.length; index++) {
                                    xorValue ^= AssetTransfer.this.buffer[index];
                                }
                                log("xorValue:" + String.format("%02X", xorValue));
                            }

                            // The block index runs 0, 1, ..., 255 and then wraps: once
                            // blockCounter reaches 256 this test is true and the counter restarts
                            // at 0.
                            if ((blockCounter+1) > 256) {
                                blockCounter = 0;
                                header[3] = (byte) blockCounter;
                                blockCounter = blockCounter + 1;
                            } else {
                                header[3] = (byte) blockCounter;
                                blockCounter = blockCounter + 1;
                            }

                            header[5] = xorValue;

                            // Cleared before writing, so that an acknowledgement arriving right
                            // after writeCommand sets running to true afterwards rather than being
                            // overwritten.
                            running = false;
                            // Send only the bytes actually read in this block
                            byte[] chunk = new byte[bytesRead];
                            for (int index = 0; index < bytesRead; index++) {
                                chunk[index] = buffer[index];
                            }
                            controller.writeCommand(chunk);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (InterruptedException e) {
                    log("Exception:" + e);
                } finally {
                    try {
                        if (stream != null) stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        worker.start();
    }

    /**
     * Only notifies onFinish; it leaves the worker, running and the stream unchanged.
     */
    public void stop() {
        if (listener != null) listener.onFinish();
    }
}
