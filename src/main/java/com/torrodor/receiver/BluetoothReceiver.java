/*
 * Acts on two system broadcasts: the headset profile's connection state and the adapter's power
 * state. If either one reports the headset gone or the adapter off, it hands the SCO shutdown to
 * the shared BluetoothHelper.
 */
package com.torrodor.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.torrodor.camera.BluetoothHelper;

/**
 * Registered by BluetoothHelper.registerReceivers: when the headset disconnects or Bluetooth is
 * turned off, headset audio (SCO) is stopped so recording falls back to the phone's microphone.
 */
public class BluetoothReceiver extends BroadcastReceiver {
    private final AudioManager audioManager;
    private final BluetoothHelper helper;

    public BluetoothReceiver(AudioManager audioManager, BluetoothHelper helper) {
        this.audioManager = audioManager;
        this.helper = helper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The -1 default means an intent without the state extra never equals STATE_DISCONNECTED
        // or STATE_OFF, so such an intent is ignored.
        boolean headsetGone = BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)
                && intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_DISCONNECTED;
        boolean adapterOff = BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF;
        // audioManager is only checked here; the stop goes through helper.
        if ((headsetGone || adapterOff) && audioManager != null) {
            helper.stopSco();
        }
    }
}
