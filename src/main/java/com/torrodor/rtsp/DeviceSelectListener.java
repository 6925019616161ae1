/*
 * Connects the device list panel to the activity's Bluetooth state. Refresh and hide start or stop
 * scanning. A tap on a dock or remote entry is throttled by the activity's timestamp for that
 * kind. It then stops all scanning, asks the shared DockController to connect, and marks the entry
 * in deviceController. The connect result only triggers a list redraw through RefreshOnResult.
 */
package com.torrodor.rtsp;

import com.torrodor.lib.PrefUtils;

import app.bluetooth.DeviceEntry;
import app.bluetooth.DockController;

/**
 * The device list panel: a picked dock or remote is connected (one try per scanIntervalMs),
 * refresh scans again, hiding stops the scan.
 */
class DeviceSelectListener implements com.torrodor.device.DeviceListPanel.Listener {
	final RtspActivity activity;

	DeviceSelectListener(RtspActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		activity.startDockScan(true);
	}

	@Override
	public void onHide() {
		activity.stopScanning();
	}

	@Override
	public void onDockDeviceClick(DeviceEntry entry) {
		// Docks and remotes keep separate timestamps. With a scanIntervalMs of 1000, a dock tap
		// and a remote tap 200 ms apart both go through, but a second dock tap within that second
		// is dropped.
		if (System.currentTimeMillis() - activity.lastDockScanAt > activity.scanIntervalMs) {
			activity.lastDockScanAt = System.currentTimeMillis();
			DockController client = activity.deviceClient;
			// Connects only when Bluetooth initialises and the tapped entry is not already the
			// connected, selected dock, so a tap on the dock in use changes nothing.
			if (client.initBluetooth() && (!client.isDockConnected() || !PrefUtils.isSelectedDockAddress(activity, entry.getAddress()))) {
				activity.stopLeScan();
				activity.stopScanning();
				client.connectDock(entry, new RefreshOnResult());
				activity.deviceController.setDockAddress(entry.getAddress());
				activity.deviceController.notifyDataChanged();
			}
		}
	}

	@Override
	public void onRemoteDeviceClick(DeviceEntry entry) {
		if (System.currentTimeMillis() - activity.lastRemoteScanAt > activity.scanIntervalMs) {
			activity.lastRemoteScanAt = System.currentTimeMillis();
			DockController client = activity.deviceClient;
			if (client.initBluetooth() && (!client.isRemoteConnected() || !PrefUtils.isSelectedRemoteAddress(activity, entry.getAddress()))) {
				activity.stopLeScan();
				activity.stopScanning();
				client.connectRemote(entry, new RefreshOnResult());
				activity.deviceController.setRemoteAddress(entry.getAddress());
				activity.deviceController.notifyDataChanged();
			}
		}
	}

	private class RefreshOnResult implements DockController.ConnectResultListener {
		@Override
		public void onResult(boolean connected) {
			// The result can arrive later, so deviceController is checked before the redraw.
			if (activity.deviceController != null) {
				activity.deviceController.notifyDataChanged();
			}
		}
	}
}
