/*
 * Reacts to Bluetooth state changes. It first refreshes the activity's cached stick connection,
 * then on the UI handler resets the device list. When that connection exists but is not connected,
 * it also clears the face-tracking UI, the pending rotation and the rotate dialog and shows a
 * timeout toast. It ends by asking the activity to restart LE scanning.
 */
package com.torrodor.stick;

import android.widget.Toast;

import app.bluetooth.BluetoothController;
import app.dialog.RotationToast;

import com.torrodor.ui.R;

class ConnectionCallback implements BluetoothController.StateListener {
	final Main activity;

	ConnectionCallback(Main activity) {
		this.activity = activity;
	}

	@Override
	public void onStateChanged(int state) {
		// The cached connection is refreshed before the finishing check, so it is updated even
		// when the UI work is skipped.
		activity.currentStick = activity.stickManager.getDockConnection();
		if (activity.isFinishing() || activity.uiHandler == null) {
			return;
		}
		activity.uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (activity.bleScanner != null) {
					// The dock address is read again inside the posted task, so it reflects the
					// connection when the task runs.
					activity.bleScanner.removeDevice(activity.stickManager.getDockConnection().getAddress());
				}
				if (activity.stickDevice != null) {
					activity.stickDevice.setDockAddress(null);
					activity.stickDevice.notifyDataChanged();
					activity.startDeviceDiscovery();
				}

				// A null connection skips this cleanup entirely; only an existing, unconnected one
				// triggers it.
				if (activity.currentStick != null && !activity.currentStick.connected) {
					if (activity.bluetoothButton != null) {
						activity.bluetoothButton.setSelected(false);
					}
					activity.clearFaceUi();
					if (activity.pendingRotationTask != null) {
						Main.clearPendingRotation(activity, null);
					}
					if (activity.rotateDialog != null) {
						activity.rotateDialog.dismiss();
					}
					// The toast appears only when the device list is absent or not showing, so it
					// is not stacked over the list.
					if (activity.stickDevice == null || !activity.stickDevice.isShowing()) {
						RotationToast.show(activity,
								activity.getString(R.string.Timeout) + " " + activity.getString(R.string.Wand_connection_failure),
								Toast.LENGTH_LONG,
								activity.uiRotation);
					}
				}
				activity.startLeScanIfNeeded(true);
			}
		});
	}
}
