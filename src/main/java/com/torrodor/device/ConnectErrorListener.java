/*
 * Reacts to remote connection state reports for Connect by switching to the UI thread. There it
 * restarts the scan and, when a remote link exists but is not connected, forgets the chosen remote
 * device and refreshes the icons.
 */
package com.torrodor.device;

import app.bluetooth.BluetoothController;

class ConnectErrorListener
  implements BluetoothController.StateListener
{
  final Connect connect;

  ConnectErrorListener(Connect connect)
  {
    this.connect = connect;
  }
  
  @Override
  public void onStateChanged(int state)
  {
    // Once the activity is finishing, nothing is posted that would touch its views.
    if (connect.isFinishing())
      return;
    connect.runOnUiThread(new Runnable()
    {
      public void run()
      {
        connect.connectManager.startScan();
        
        if ((connect.remoteConnection == null) || (connect.remoteConnection.connected))
          return;
        if (connect.remoteDevice != null)
        {
          // Dropping the address and clearing remoteDevice lets DeviceScanListener pick a remote
          // again from the next scan result.
          connect.connectManager.removeDevice(connect.remoteDevice.getAddress());
          connect.remoteDevice = null;
        }
        connect.refreshIcons();
      }
    });
  }
}
