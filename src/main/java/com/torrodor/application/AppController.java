package com.torrodor.application;

import android.app.Activity;
import android.content.Context;

import app.bluetooth.BluetoothController;

/**
 * Process-wide owner of the two BLE links: the dock controller (role "1") and the remote
 * controller (role "2"). Each fetch hands the caller's activity to the controller, which keeps it
 * statically for its GATT calls and toasts. The callers reach the same two objects under several
 * names.
 */
public class AppController {
    private static AppController instance;

    private BluetoothController dockController;
    private BluetoothController remoteController;

    public static synchronized AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }
        return instance;
    }

    private static BluetoothController attach(BluetoothController controller, Context context) {
        if (context instanceof Activity) {
            controller.setActivity((Activity) context);
        }
        return controller;
    }

    public synchronized BluetoothController getDockBluetooth(Context context) {
        if (dockController == null) {
            dockController = new BluetoothController();
        }
        return attach(dockController, context);
    }

    public BluetoothController getDockConnection(Context context) {
        return getDockBluetooth(context);
    }

    public BluetoothController getDeviceController(Context context) {
        return getDockBluetooth(context);
    }

    public BluetoothController getDevice(Context context) {
        return getDockBluetooth(context);
    }

    public BluetoothController getTracker(Context context) {
        return getDockBluetooth(context);
    }

    public BluetoothController getChannel(Context context) {
        return getDockBluetooth(context);
    }

    public BluetoothController getCurrentStick(Context context) {
        return getDockBluetooth(context);
    }

    public BluetoothController createController(Context context) {
        return getDockBluetooth(context);
    }

    public synchronized BluetoothController getRemoteBluetooth(Context context) {
        if (remoteController == null) {
            remoteController = new BluetoothController();
        }
        return attach(remoteController, context);
    }

    public BluetoothController getRemoteConnection(Context context) {
        return getRemoteBluetooth(context);
    }

    public BluetoothController getRemoteController(Context context) {
        return getRemoteBluetooth(context);
    }

    public BluetoothController getSecondDevice(Context context) {
        return getRemoteBluetooth(context);
    }

    /**
     * The name of the dock last picked, or "" before any.
     */
    public String getDockName() {
        return dockController == null ? "" : dockController.getSelectedName();
    }
}
