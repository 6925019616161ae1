/*
 * Routes clicks on Connect's screen by view id. The device icons open the device screen when their
 * link is connected and reschedule connecting either way. Other ids scan for more, enter, close
 * connections, reset, or disconnect both GATT links.
 */
package com.torrodor.device;

import android.view.View;

import com.torrodor.hohemstudiox.R;

class ConnectViewClickListener
  implements View.OnClickListener
{
  final Connect connect;

  ConnectViewClickListener(Connect connect)
  {
    this.connect = connect;
  }
  
  @Override
  public void onClick(View view)
  {
    int id = view.getId();
    // scheduleDockAutoConnect runs even when the dock is already connected, right after
    // openDeviceScreen.
    if (id == R.id.dockImg)
    {
      if ((connect.dockConnection != null) && connect.dockConnection.connected)
        connect.openDeviceScreen();
      Connect.scheduleDockAutoConnect(connect);
    }
    else if (id == R.id.remoteImg)
    {
      if ((connect.remoteConnection != null) && connect.remoteConnection.connected)
        connect.openDeviceScreen();
      Connect.scheduleRemoteConnect(connect);
    }
    else if (id == R.id.moreTxt)
    {
    	Connect.startScanList(connect);
    }
    else if ((id == R.id.enterTxt) || (id == R.id.viewConnectLater))
    {
      connect.openDeviceScreen();
    }
    else if (id == R.id.listTxt)
    {
      connect.closeConnections();
    }
    else if (id == R.id.viewConnect)
    {
      // connectState is set to 1 before the forced reset; the viewDisconnect branch sets it back
      // to 0.
      connect.connectState = 1;
      connect.resetConnection(true);
    }
    else if (id == R.id.viewDisconnect)
    {
      if ((connect.dockConnection != null) && (connect.dockConnection.connected))
      {
        connect.dockConnection.disconnectGatt();
      }
      if ((connect.remoteConnection != null) && (connect.remoteConnection.connected))
      {
        connect.remoteConnection.disconnectGatt();
      }
      // The scan stops and the state is zeroed only when connectView exists. The icons refresh in
      // every case so they show the dropped links.
      if (connect.connectView != null)
      {
        connect.connectState = 0;
        connect.connectManager.stopScan();
      }
      connect.refreshIcons();
    }
  }
}
