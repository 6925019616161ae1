/*
 * Receives scanner callbacks for Connect. Each device update decides whether the "more" link
 * shows, then picks a dock device: the saved address first, else the first non-null entry. If one
 * is found, it enables the dock icon, stops scanning and schedules dock auto-connect. Remote
 * devices are tried the same way only when no dock was picked and the config allows remote
 * connection. When scanning cannot start, it reports missing BLE or Bluetooth, or asks to turn
 * Bluetooth on through BluetoothEnableDialogListener.
 */
package com.torrodor.device;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.analytics.AppConfig;
import app.analytics.BluetoothDeviceScanner;

import com.torrodor.lib.PrefUtils;
import com.torrodor.ui.R;

import java.util.Map;

class DeviceScanListener
  implements BluetoothDeviceScanner.ScanListener
{
  final Connect connect;

  DeviceScanListener(Connect connect)
  {
    this.connect = connect;
  }
  
  @Override
  public void onScanReady()
  {
    connect.refreshIcons();
  }
  
  @Override
  public void onDevicesUpdated(Map<String, BluetoothDevice> dockMap, Map<String, BluetoothDevice> remoteMap)
  {
    if (connect.moreText != null)
    {
      // The link needs a non-null fromSource and more than one device of either kind. For example,
      // dock 2 and remote 0 shows it, while dock 1 and remote 1 hides it.
      if ((connect.fromSource == null) || ((dockMap.size() <= 1) && (remoteMap.size() <= 1)))
        connect.moreText.setVisibility(View.GONE);
      else
        connect.moreText.setVisibility(View.VISIBLE);
    }
    if ((dockMap.size() > 0) && (connect.dockConnection != null) && (!connect.dockConnection.connected))
    {
      // A dockDevice chosen earlier is kept across updates, even if it is no longer in the map.
      if (connect.dockDevice == null)
      {
        String dockAddress = PrefUtils.getSelectDockAddress(connect);
        // Falls back to the first usable entry when no address was saved or the saved one is not
        // in this scan.
        if ((TextUtils.isEmpty(dockAddress)) || (!dockMap.containsKey(dockAddress))) {
          // 取第一个有效的设备
          for (Map.Entry<String, BluetoothDevice> entry : dockMap.entrySet())
          {
            connect.dockDevice = entry.getValue();
            if (connect.dockDevice != null) {
              break;
            }
          }
        } else {
          connect.dockDevice = dockMap.get(dockAddress);
        }
      }
      // Returning here means a picked dock takes priority and the remote branch is skipped for
      // this update.
      if (connect.dockDevice != null)
      {
        connect.enableView(connect.dockImage);
        connect.connectManager.stopScan();
        Connect.scheduleDockAutoConnect(connect);
        return;
      }
    }
    if ((AppConfig.getInstance().isConnectRemote()) && (remoteMap.size() > 0) && (connect.remoteConnection != null) && (!connect.remoteConnection.connected))
    {
      if (connect.remoteDevice == null)
      {
        // The remote address is read straight from the preferences under this key, while the dock
        // address goes through PrefUtils.
        String remoteAddress = connect.prefs.getString("Select_Remote_Address", null);
        if ((TextUtils.isEmpty(remoteAddress)) || (!remoteMap.containsKey(remoteAddress))) {
          for (Map.Entry<String, BluetoothDevice> entry : remoteMap.entrySet())
          {
            connect.remoteDevice = entry.getValue();
            if (connect.remoteDevice != null) {
              break;
            }
          }
        } else {
          connect.remoteDevice = remoteMap.get(remoteAddress);
        }
      }
      if (connect.remoteDevice != null)
      {
        connect.enableView(connect.remoteImage);
        connect.connectManager.stopScan();
        Connect.scheduleRemoteConnect(connect);
      }
    }
  }
  
  @Override
  public void onScanUnavailable(boolean bleSupported, boolean bluetoothSupported, boolean bluetoothEnabled)
  {
    if (!bleSupported)
    {
      Toast.makeText(connect, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
    }
    else if (!bluetoothSupported)
    {
      // Without Bluetooth the activity finishes; missing BLE only shows a toast and the activity
      // stays open.
      Toast.makeText(connect, "error_bluetooth_not_supported", Toast.LENGTH_SHORT).show();
      connect.finish();
    }
    else if (!bluetoothEnabled)
    {
      BluetoothEnableDialogListener listener = new BluetoothEnableDialogListener(connect);
      AlertDialog.Builder builder = new AlertDialog.Builder(connect);
      builder.setTitle(connect.getString(R.string.BlueTooth));
      builder.setMessage(connect.getString(R.string.BlueToothOPEN));
      builder.setPositiveButton(connect.getString(R.string.OK), listener);
      // Back cannot dismiss the dialog, so OK is the only way out, and OK turns Bluetooth on.
      builder.setCancelable(false);
      // On a finishing activity the dialog is built but not shown.
      if (!connect.isFinishing())
        builder.show();
    }
  }
}
