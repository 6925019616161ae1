/*
 * Runnable wrapper that calls Connect.openDeviceScreen() when run, so the call can be posted or
 * scheduled.
 */
package com.torrodor.device;

class ConnectRunnable
  implements Runnable
{
  final Connect connect;

  ConnectRunnable(Connect connect)
  {
    this.connect = connect;
  }
  
  @Override
  public void run()
  {
    connect.openDeviceScreen();
  }
}
