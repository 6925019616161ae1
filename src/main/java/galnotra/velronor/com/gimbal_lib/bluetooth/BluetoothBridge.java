/*
 * Relays gimbal bytes between this library and whatever registers as a listener. sendData passes
 * outgoing bytes to the SendListener and dispatchReceived passes incoming bytes to the
 * ReceiveListener, and both log the bytes as hex whether or not a listener is set. Each listener
 * is a single static slot, so a new registration replaces the old one.
 */
package galnotra.velronor.com.gimbal_lib.bluetooth;

import android.content.Context;

import java.lang.ref.WeakReference;

import common.util.codec.bytes.hex.HexConverter;

public class BluetoothBridge {
    static BluetoothBridge instance = null;
    private static SendListener sendListener = null;
    private static ReceiveListener receiveListener = null;
    public BluetoothBridge(Context context) {
        // The WeakReference is not stored, so the instance keeps no reference to the context.
        new WeakReference<Context>(context);

    }
    /**
     * Lazily creates one shared instance; the context of later calls is ignored.
     */
    public static BluetoothBridge getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothBridge(context);
        }
        return instance;
    }

    public static void sendData(byte[] data) {
        if (sendListener != null)
            sendListener.onDataSent(data);
        // data must be non-null, since its length is read for the log.
        System.out.println("ll/ sendDatatoBT " + HexConverter.rangeToHex(data, 0, data.length));
    }

    public static void dispatchReceived(byte[] data) {
        if (receiveListener != null)
            receiveListener.onData(data);
        System.out.println("ll/ getDatafromBT " + HexConverter.rangeToHex(data, 0, data.length));
    }

    public static void setSendListener(SendListener l) {
        sendListener = l;
    }

    public static void setReceiveListener(ReceiveListener l) {
        receiveListener = l;
    }

    public interface ReceiveListener {
        void onData(byte[] data);
    }

    public interface SendListener {
        void onDataSent(byte[] data);
    }
}
