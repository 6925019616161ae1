/*
 * Routes audio through a bonded Bluetooth headset over SCO for the camera screen. The shared
 * instance must get a context and CameraView through init before the receiver or SCO methods run.
 * startSco registers a receiver for SCO audio state and then either starts SCO at once or, on the
 * device matched by isOppoDevice, requests a headset profile proxy whose listener starts SCO and
 * voice recognition once it connects. stopSco releases that receiver, the proxy and the audio
 * route; registerReceivers and unregisterReceivers pair up for general Bluetooth broadcasts.
 */
package com.torrodor.camera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import app.device.DeviceReport;

import com.torrodor.lib.AppSettings;
import com.torrodor.lib.FeatureFlags;
import com.torrodor.receiver.BlueScoOpenReceiver;
import com.torrodor.receiver.BluetoothReceiver;

public class BluetoothHelper {

    /**
     * The JVM initializes Holder, and so builds the instance, only when getInstance first touches
     * it, and does it once.
     */
    static class Holder {
        static BluetoothHelper instance = new BluetoothHelper();
    }

    private CameraView cameraView;
    private Context context;
    private BlueScoOpenReceiver scoReceiver;
    private BluetoothReceiver bluetoothReceiver;
    private AudioManager audioManager = null;

    /**
     * Receives the headset proxy requested in startSco; both callbacks act only on profile 1,
     * which is BluetoothProfile.HEADSET.
     */
    BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

        // Undoes onServiceConnected: ends voice recognition if a proxy is held, turns SCO off and
        // drops the proxy.
        public void onServiceDisconnected(int i) {
            if (i == 1) {
                if (BluetoothHelper.this.headset != null) {
                    BluetoothHelper.this.headset.stopVoiceRecognition(BluetoothHelper.this.headsetDevice);
                }
                BluetoothHelper.this.audioManager.stopBluetoothSco();
                BluetoothHelper.this.audioManager.setBluetoothScoOn(false);
                BluetoothHelper.this.headset = null;
            }
        }

        // An SCO link that is already on is stopped first so the route restarts with this proxy;
        // voice recognition starts on the first connected headset and is skipped when none is
        // connected.
        public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
            if (i == 1) {
                BluetoothHelper.this.headset = (BluetoothHeadset) bluetoothProfile;
                if (BluetoothHelper.this.audioManager.isBluetoothScoOn()) {
                    BluetoothHelper.this.audioManager.stopBluetoothSco();
                    BluetoothHelper.this.audioManager.setBluetoothScoOn(false);
                }
                BluetoothHelper.this.audioManager.setBluetoothScoOn(true);
                BluetoothHelper.this.audioManager.startBluetoothSco();
                if (BluetoothHelper.this.headset.getConnectedDevices().size() > 0) {
                    BluetoothHelper.this.headsetDevice = BluetoothHelper.this.headset.getConnectedDevices().get(0);
                    BluetoothHelper.this.headset.startVoiceRecognition(BluetoothHelper.this.headsetDevice);
                }
            }
        }
    };

    private BluetoothDevice headsetDevice;

    private BluetoothHeadset headset;


    public static BluetoothHelper getInstance() {
        return Holder.instance;
    }

    /**
     * True only when FeatureFlags.enabled is set and some bonded device has one of the two device
     * classes below.
     */
    public boolean hasHeadsetDevice() {
        if (FeatureFlags.enabled) {
            for (BluetoothDevice bt : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                // 1032 - Hands free, 1028 - Headset
                if (bt.getBluetoothClass().getDeviceClass() == 1032 || bt.getBluetoothClass().getDeviceClass() == 1028) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Must run before registerReceivers, startSco, stopSco and unregisterReceivers, which use the
     * context and AudioManager stored here; only isScoConnected checks for a missing AudioManager.
     */
    public void init(Context context, CameraView cameraView) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.context = context;
        this.cameraView = cameraView;
    }

    /**
     * Both the manufacturer and the reported model must match, ignoring case; startSco uses this
     * to choose the profile-proxy path.
     */
    public boolean isOppoDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("OPPO")
                && (DeviceReport.model.equalsIgnoreCase("CPH1707"));
    }

    /**
     * Each call creates a new receiver and overwrites the field, so each call should be paired
     * with unregisterReceivers.
     */
    public void registerReceivers() {
        bluetoothReceiver = new BluetoothReceiver(audioManager, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * True while the headset's SCO audio link carries the sound.
     */
    public boolean isScoConnected() {
        return audioManager != null && audioManager.isBluetoothScoOn();
    }

    /**
     * The SCO state receiver and the headset proxy are released first; the audio-route calls run
     * only if SCO is reported on, and they end with the microphone unmuted.
     */
    public void stopSco() {
        unregisterScoReceiver();
        closeHeadsetProxy();
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioManager.stopBluetoothSco();
            audioManager.stopBluetoothSco();
            audioManager.stopBluetoothSco();
            audioManager.stopBluetoothSco();
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setMicrophoneMute(false);
        }
    }

    /**
     * Does nothing when no receiver is held; an unregister failure is printed and the field is
     * still cleared, so the next startSco registers a fresh receiver.
     */
    private void unregisterScoReceiver() {
        if (scoReceiver != null) {
            try {
                context.unregisterReceiver(scoReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            scoReceiver = null;
        }
    }

    private void closeHeadsetProxy() {
        if (headset != null) {
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
            headset = null;
        }
    }

    /**
     * Returns false only when no headset is found or the app setting is off; every other path
     * returns true, including a missing AudioManager or a NullPointerException, so true means an
     * attempt was made, not that SCO is up.
     */
    public boolean startSco() {
        if (!hasHeadsetDevice() || !AppSettings.isBluetoothHeadset(context)) {
            return false;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        unregisterScoReceiver();
        scoReceiver = new BlueScoOpenReceiver(audioManager, cameraView);
        context.registerReceiver(scoReceiver, filter);
        // On this path SCO is not started here; profileListener.onServiceConnected starts it once
        // the new proxy arrives.
        if (isOppoDevice()) {
            AudioManager manager = audioManager;
            if (manager != null) {
                manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            closeHeadsetProxy();
            ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
            return true;
        }
        AudioManager manager = audioManager;
        if (manager == null) {
            return true;
        }
        try {
            manager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return true;
        }
    }

    public void unregisterReceivers() {
        try {
            context.unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
