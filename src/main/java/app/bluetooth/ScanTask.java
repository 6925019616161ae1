/*
 * Runs on its own thread while the controller's scanning flag is true, rebuilding the dock and
 * remote entry lists from foundDevices every 250 ms. Devices with neither an advertised nor a
 * cached name are skipped. A name in ProductConfig's product list makes a dock entry with role
 * "1", and a name in the alternative list makes a remote entry with role "2". Each pass swaps the
 * new lists into the controller and posts a ScanNotifyTask to the UI thread.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import app.device2.ProductConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索藍芽線程
 */
class ScanTask implements Runnable {
    final DockController dock;
    final DockController.ScanListener listener;

    ScanTask(DockController dock, DockController.ScanListener listener) {
        this.dock = dock;
        this.listener = listener;
    }

    @Override
    public void run() {
        while (dock.scanning) {
            ArrayList<DeviceEntry> dockEntries = new ArrayList<>();
            ArrayList<DeviceEntry> remoteEntries = new ArrayList<>();
            for (int i = 0; i < dock.foundDevices.size(); i++) {
                BluetoothDevice device = dock.foundDevices.get(i);
                String name = DockController.getDeviceName(dock.activity, device);
                if (TextUtils.isEmpty(name)) {
                    continue;
                }

                if (ProductConfig.isInProductList(name)) {
                    if (!DockController.containsEntry(dock, dockEntries, device)) {
                        List<DeviceEntry> list = dockEntries;
                        int entryIndex = list.size();
                        DeviceEntry entry = DockController.createEntry(dock, device, "1");
                        list.add(entryIndex, entry);
                        // continue keeps a newly listed dock out of the remote check; a device
                        // already in the dock list falls through to it.
                        continue;
                    }
                }

                if (ProductConfig.isInAltProductList(name)) {
                    if (!DockController.containsEntry(dock, remoteEntries, device)) {
                        List<DeviceEntry> list = remoteEntries;
                        int remoteEntryIndex = list.size();
                        DeviceEntry remoteEntry = DockController.createEntry(dock, device, "2");
                        list.add(remoteEntryIndex, remoteEntry);

                    }
                }
            }
            dock.dockEntries = dockEntries;
            dock.remoteEntries = remoteEntries;
            if (dock.activity != null) {
                dock.activity.runOnUiThread(new ScanNotifyTask(this));
            }
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
                // An interrupt is only printed, and the loop carries on until scanning is false.
                e.printStackTrace();
            }

        }
    }
}
