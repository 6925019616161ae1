/*
 * Handles the positive button of the Bluetooth-off dialog built in DeviceScanListener. It enables
 * the adapter, then uses the Connect handler to show a toast after 1.5 s and reset the connection
 * after 3.5 s.
 */
package com.torrodor.device;

import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.widget.Toast;

import com.torrodor.ui.R;

class BluetoothEnableDialogListener
  implements DialogInterface.OnClickListener
{
  final Connect connect;

  BluetoothEnableDialogListener(Connect connect)
  {
    this.connect = connect;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // -1 is DialogInterface.BUTTON_POSITIVE; any other button does nothing.
    if (which == -1)
    {
      ((BluetoothManager)connect.getSystemService("bluetooth")).getAdapter().enable();
      connect.handler.postDelayed(new Runnable()
      {
        public void run()
        {
          Toast.makeText(connect, connect.getString(R.string.bluetoothStart), Toast.LENGTH_LONG).show();
        }
      }, 1500L);
      // Both delays count from the click, so the reset runs 2 s after the toast, giving the
      // asynchronous enable() time to finish first.
      connect.handler.postDelayed(new Runnable()
      {
        public void run()
        {
          connect.resetConnection(false);
        }
      }, 3500L);
    }
  }
}
