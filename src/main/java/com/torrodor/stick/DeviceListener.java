/*
 * Handles the device list panel. Hiding it stops scans and refresh restarts discovery. A dock
 * click connects that dock after a debounce and two checks, then marks its address in the list.
 * Remote device clicks do nothing.
 */
package com.torrodor.stick;

import app.bluetooth.DeviceEntry;
import app.bluetooth.DockController;

import com.torrodor.device.DeviceListPanel;
import com.torrodor.lib.PrefUtils;

class DeviceListener implements DeviceListPanel.Listener {
	final Main activity;

	DeviceListener(Main activity) {
		this.activity = activity;
	}

	@Override
	public void onHide() {
		Main.stopDeviceScans(activity);
	}

	@Override
	public void onRefresh() {
		activity.startDeviceDiscovery();
	}

	@Override
	public void onDockDeviceClick(DeviceEntry device) {
		// Debounce: a click within scanIntervalMs of the last accepted one is dropped. For
		// example, with an interval of 1000, a click 800 ms later returns here.
		if (System.currentTimeMillis() - activity.lastScanTime <= activity.scanIntervalMs) {
			return;
		}
		// The timestamp is stored before the Bluetooth and duplicate checks, so a click rejected
		// by those checks still starts a new interval.
		activity.lastScanTime = System.currentTimeMillis();
		if (!activity.stickManager.initBluetooth()) {
			return;
		}
		// Skips reconnecting when a dock is already connected and the clicked address is the saved
		// selection.
		if (activity.stickManager.isDockConnected()
				&& PrefUtils.isSelectedDockAddress(activity, device.getAddress())) {
			return;
		}
		activity.stopLeScan();
		Main.stopDeviceScans(activity);
		activity.stickManager.connectDock(device, new DockController.ConnectResultListener() {
			@Override
			public void onResult(boolean connected) {
				if (activity.stickDevice != null) {
					activity.stickDevice.notifyDataChanged();
				}
			}
		});
		// The address is set as soon as connectDock returns, without waiting for the result
		// listener; that listener only refreshes the list again.
		activity.stickDevice.setDockAddress(device.getAddress());
		activity.stickDevice.notifyDataChanged();
	}

	@Override
	public void onRemoteDeviceClick(DeviceEntry device) {
	}
}
