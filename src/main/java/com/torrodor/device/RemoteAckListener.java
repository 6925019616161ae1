/*
 * Watches remote data on Connect for a six-byte packet matching CommandCodes.commandCode52. On a
 * match it switches to the UI thread, logs the ack and sends an analytics event with the remote's
 * selected name. It then switches the remote icon to its connected image and starts the session.
 */
package com.torrodor.device;

import app.bluetooth.BluetoothController;
import app.bluetooth.CommandCodes;

import com.galnovio.wonderfie.manager.Analytics;

import com.torrodor.ui.R;

class RemoteAckListener implements BluetoothController.RemoteDataListener
{
  final Connect connect;

  RemoteAckListener(Connect connect)
  {
    this.connect = connect;
  }
  
  @Override
  public void onData(final byte[] data)
  {
    if (connect.isFinishing())
      return;
    connect.runOnUiThread(new Runnable()
    {
      public void run()
      {
        // Anything else is dropped silently: null, empty, any length other than 6, or a
        // non-matching code.
        if ((data == null) || (data.length <= 0) || (data.length != 6) || 
          (!CommandCodes.matches(data, CommandCodes.commandCode52)))
        {
          return;
        }
        connect.log("REMO_SERV_CONNECTED_ACK");
        if (connect.remoteConnection != null)
          Analytics.getInstance().sendEventByResId(R.string.ga_gw_category_connect, R.string.ga_gw_action_connect_dock, connect.remoteConnection.getSelectedName());
        if (connect.remoteImage != null)
          connect.remoteImage.setImageResource(R.drawable.allproj_device_remote_connect);
        // The session starts even when remoteConnection or remoteImage is null.
        Connect.startSession(connect);
      }
    });
  }
}
