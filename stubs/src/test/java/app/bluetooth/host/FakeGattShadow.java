package app.bluetooth.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for the phone's GATT client link (android.bluetooth.BluetoothGatt): every
 * characteristic write reaches the FakeBleDevice behind the link's address. Use with
 * {@code @Config(shadows = FakeGattShadow.class)}.
 */
@Implements(BluetoothGatt.class)
public class FakeGattShadow extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        FakeBleDevice device = FakeBleDevice.at(gatt.getDevice().getAddress());
        byte[] value = characteristic.getValue();
        if (device == null || value == null) {
            return false;
        }
        device.onWrite(value.clone());
        return true;
    }

    /** The link drops later, as a real stack reports it, not inside the call. */
    @Implementation
    @Override
    protected void disconnect() {
        new Handler(Looper.getMainLooper()).post(super::disconnect);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return true;
    }
}
