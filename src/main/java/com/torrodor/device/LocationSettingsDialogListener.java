/*
 * Dismisses the dialog and opens the system location settings. If no activity handles that action,
 * it retries with the general settings screen and prints any failure of that attempt too.
 */
package com.torrodor.device;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

class LocationSettingsDialogListener
  implements DialogInterface.OnClickListener
{
  final Connect connect;

  LocationSettingsDialogListener(Connect connect)
  {
    this.connect = connect;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    Intent intent = new Intent();
    intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
    // NEW_TASK starts the settings screen in its own task.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try
    {
      connect.startActivity(intent);
    }
    catch (ActivityNotFoundException notFound)
    {
      // 打不开定位设置时改为打开系统设置
      intent.setAction("android.settings.SETTINGS");
      // The same intent is reused with only its action changed, so the NEW_TASK flag carries over
      // to the fallback.
      try
      {
        connect.startActivity(intent);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
