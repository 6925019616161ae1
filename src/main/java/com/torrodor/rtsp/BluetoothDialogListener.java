package com.torrodor.rtsp;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.torrodor.ui.R;

/**
 * OK on the "turn Bluetooth on" prompt: switches the adapter on, tells the user once it had time
 * to come up (1.5 s) and scans for the devices again (3.5 s).
 */
class BluetoothDialogListener implements DialogInterface.OnClickListener {
	final RtspActivity activity;

	BluetoothDialogListener(RtspActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
			activity.uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, activity.getString(R.string.bluetoothStart), Toast.LENGTH_LONG).show();
				}
			}, 1500L);
			activity.uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					activity.startDockScan(true);
				}
			}, 3500L);
		}
	}
}
