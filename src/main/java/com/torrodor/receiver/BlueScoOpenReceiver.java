package com.torrodor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.torrodor.camera.CameraView;

/**
 * Registered by BluetoothHelper.startSco: once the headset's SCO audio link is up, audio is routed
 * to it; when the link drops, the route is cleared and the receiver unregisters itself.
 */
public class BlueScoOpenReceiver extends BroadcastReceiver {
    private final AudioManager audioManager;

    public BlueScoOpenReceiver(AudioManager audioManager, CameraView cameraView) {
        this.audioManager = audioManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        if (audioManager == null) {
            return;
        }
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            audioManager.setBluetoothScoOn(true);
        } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            audioManager.setBluetoothScoOn(false);
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
