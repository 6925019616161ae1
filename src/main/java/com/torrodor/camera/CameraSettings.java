/*
 * Collects location fixes for picture tags. setEnabled(true) checks the fine-location permission,
 * subscribes this object to each enabled provider, GPS then network, and seeds the last fix from a
 * known location. After that, onLocationChanged replaces the fix and getLocation hands it out.
 * setEnabled(false) unsubscribes. A missing permission, or no enabled provider, is reported to the
 * cancel listener.
 */
package com.torrodor.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Location helper of CameraView: while enabled it listens to the GPS and network providers and
 * keeps the last fix for the picture's GPS tags. Without the location permission or a provider it
 * tells the OnCancelListener.
 */
public class CameraSettings implements LocationListener {

    public interface OnCancelListener {
        void onCancel();
    }

    private final Activity activity;
    private final OnCancelListener cancelListener;
    private Location lastLocation;
    private boolean enabled;

    public CameraSettings(Activity activity, OnCancelListener cancelListener) {
        this.activity = activity;
        this.cancelListener = cancelListener;
    }

    public Location getLocation() {
        return lastLocation;
    }

    public void setEnabled(boolean enable) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Asking for the state already held does nothing, so a second enable never registers the
        // listener twice.
        if (enable == enabled || manager == null) {
            return;
        }
        // The flag is set before the permission check, and the check puts it back to false, so a
        // later enable tries again.
        enabled = enable;
        if (!enable) {
            manager.removeUpdates(this);
            return;
        }
        if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            enabled = false;
            cancelListener.onCancel();
            return;
        }
        boolean any = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                // A minimum time of 1000 ms and a minimum distance of 0 m: updates come about once
                // a second whether or not the device moves.
                manager.requestLocationUpdates(provider, 1000, 0, this);
                Location known = manager.getLastKnownLocation(provider);
                // A fix already held is kept. Otherwise the first provider with a known location
                // wins, and GPS is tried before network.
                if (known != null && lastLocation == null) {
                    lastLocation = known;
                }
                any = true;
            }
        }
        // When neither provider is enabled, nothing was registered and the cancel listener is
        // told.
        if (!any) {
            cancelListener.onCancel();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
