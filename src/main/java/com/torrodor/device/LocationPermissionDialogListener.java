/*
 * Dialog button handler on Connect for location access. It requests fine location through
 * PermissionUtils with request code 1000 when not granted, otherwise calls
 * requestLocationPermission, and then dismisses the dialog.
 */
package com.torrodor.device;

import android.content.DialogInterface;

import com.torrodor.ui.PermissionUtils;

class LocationPermissionDialogListener
  implements DialogInterface.OnClickListener
{
  final Connect connect;

  LocationPermissionDialogListener(Connect connect)
  {
    this.connect = connect;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    if (!PermissionUtils.hasPermission(connect, "android.permission.ACCESS_FINE_LOCATION"))
    {
      // permissionRequested is reset to false before the request is made.
      connect.permissionRequested = false;
      PermissionUtils.requestPermission(connect, "android.permission.ACCESS_FINE_LOCATION", 1000);
    }
    else
    {
      connect.requestLocationPermission();
    }
    dialog.dismiss();
  }
}
