/*
 * Parses a fixed set of BLE service and characteristic UUID strings once, when the interface is
 * initialized, and exposes a constant flag that is true afterwards; the parsed values are not
 * kept.
 */
package galnotra.velronor.com.gimbal_lib.protocol;

import java.util.UUID;

public interface CalibrationListener {

    /**
     * Reading this field runs initUuids if the interface is not yet initialized.
     */
    boolean initialized = initUuids();

    // разбираем UUID сервисов и характеристик BLE
    static boolean initUuids() {
        UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9b");
        UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9b");
        UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9b");

        UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");

        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

        UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9b");
        UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9b");
        UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9b");

        return true;
    }
}
