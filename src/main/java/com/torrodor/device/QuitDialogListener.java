package com.torrodor.device;

import android.content.DialogInterface;

/**
 * Any button closes Connect.
 */
class QuitDialogListener
  implements DialogInterface.OnClickListener
{
  final Connect connect;

  QuitDialogListener(Connect connect)
  {
    this.connect = connect;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    connect.finish();
  }
}
