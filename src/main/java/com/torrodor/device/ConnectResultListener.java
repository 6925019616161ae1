/*
 * Dock counterpart of ConnectErrorListener: it cancels pending dock tasks, restarts the scan on
 * the UI thread, forgets an unconnected dock device and refreshes the icons, then passes the state
 * to connectHelper.
 */
package com.torrodor.device;

import app.bluetooth.BluetoothController;

class ConnectResultListener implements BluetoothController.StateListener
{
	final Connect connect;

	ConnectResultListener(Connect connect)
	{
		this.connect = connect;
	}

	@Override
	public void onStateChanged(final int state)
	{
		// Both pending tasks are cancelled before the finishing check, so neither fires after a
		// state report even during teardown.
		connect.handler.removeCallbacks(connect.dockPollTask);

		connect.handler.removeCallbacks(connect.retryTask);

		if (connect.isFinishing())
			return;

		connect.runOnUiThread(new Runnable()
		{
			public void run()
			{
				connect.connectManager.startScan();

				if ((connect.dockConnection == null) || (connect.dockConnection.connected))
					return;

				if (connect.dockDevice != null)
				{
					connect.connectManager.removeDevice(connect.dockDevice.getAddress());
					connect.dockDevice = null;
				}

				connect.refreshIcons();
			}
		});
		// Runs on the calling thread right after posting, so the helper can receive the state
		// before the UI runnable has executed.
		connect.connectHelper.setIndex(state);
	}
}
