/*
 * Handles a dialog button click by switching on the device Bluetooth adapter. It then uses the
 * Main screen's UI handler to show a start-up toast after 1.5 seconds and to begin device
 * discovery after 3.5 seconds. The two inner runnables reach the same Main instance through the
 * enclosing listener.
 */
package com.torrodor.stick;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.widget.Toast;

import com.torrodor.ui.R;

class BluetoothEnableListener implements DialogInterface.OnClickListener {

    final Main main;

    class DiscoveryStarter implements Runnable {
        DiscoveryStarter() {
        }

        @Override // java.lang.Runnable
        public void run() {
            BluetoothEnableListener.this.main.startDeviceDiscovery();
        }
    }

    class BtToastRunnable implements Runnable {
        BtToastRunnable() {
        }

        @Override // java.lang.Runnable
        public void run() {
            Activity activity = BluetoothEnableListener.this.main;
            Toast.makeText(activity, activity.getString(R.string.bluetoothStart), Toast.LENGTH_LONG).show();
        }
    }

    BluetoothEnableListener(Main main) {
        this.main = main;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button (DialogInterface.BUTTON_POSITIVE is -1) goes on; negative,
        // neutral and list-item clicks return without touching Bluetooth.
        if (which != -1) {
            return;
        }
        // "bluetooth" is the value of Context.BLUETOOTH_SERVICE; a null manager means nothing is
        // enabled or scheduled.
        BluetoothManager bluetoothManager = (BluetoothManager) main.getSystemService("bluetooth");
        if (bluetoothManager != null) {
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            adapter.enable();
            // Both delays count from this click, so discovery starts two seconds after the toast
            // appears.
            main.uiHandler.postDelayed(new BtToastRunnable(), 1500L);
            main.uiHandler.postDelayed(new DiscoveryStarter(), 3500L);
        }
    }
}
