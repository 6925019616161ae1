package com.torrodor.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.blankj.utilcode.util.DeviceHelper;

/**
 * Common base of the device activities: setup goes to onSetup, and the home key, screen off and
 * screen on broadcasts are handed to onSystemEvent and then afterSystemEvent. It keeps the user's
 * brightness on the way in and restores it on the way out, as CustomFragmentActivity does.
 */
public abstract class BaseCommonActivity extends Activity {
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(intent.getAction())
                    && "homekey".equals(intent.getStringExtra("reason"))) {
                onSystemEvent(true, false, false);
                afterSystemEvent(true, false, false);
            }
        }
    };
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean off = "android.intent.action.SCREEN_OFF".equals(intent.getAction());
            boolean on = "android.intent.action.SCREEN_ON".equals(intent.getAction());
            log(off ? "ACTION_SCREEN_OFF" : "ACTION_SCREEN_ON");
            onSystemEvent(false, off, on);
            afterSystemEvent(false, off, on);
        }
    };

    protected abstract void onSetup(Bundle bundle);

    protected abstract void onSystemEvent(boolean homeKey, boolean screenOff, boolean screenOn);

    protected abstract void afterSystemEvent(boolean homeKey, boolean screenOff, boolean screenOn);

    public void log(String s) {
    }

    /** Leaves this screen. */
    public void quit() {
        finish();
    }

    /**
     * Restores the brightness; when this is the task's root it launches the home screen and ends
     * the process, otherwise it only finishes this activity.
     */
    protected void exitToHome() {
        restoreBrightness();
        if (DeviceHelper.isTaskRoot(this)) {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            System.exit(0);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        onSetup(bundle);
        registerReceiver(homeKeyReceiver, new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.SCREEN_ON");
        registerReceiver(screenReceiver, filter);
        // keep the user's brightness settings so they can be restored on exit
        PrefUtils.savePreference(this, "TorroDor", "Lightness", DeviceHelper.getBrightness(this), false);
        PrefUtils.savePreference(this, "TorroDor", "AutoBrightness", DeviceHelper.isAutoBrightnessEnabled(this), false);
        increaseBrightness();
    }

    /** Full brightness, automatic brightness off (restoreBrightness puts the user's back). */
    protected void increaseBrightness() {
        if (DeviceHelper.getBrightness(this) < 255)
            DeviceHelper.setBrightness(this, 255);
        if (DeviceHelper.isAutoBrightnessEnabled(this))
            DeviceHelper.disableAutoBrightness(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        restoreBrightness();
        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
            homeKeyReceiver = null;
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    protected void restoreBrightness() {
        SharedPreferences prefs = getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        DeviceHelper.setBrightness(this, prefs.getInt("Lightness", 255));
        if (prefs.getBoolean("AutoBrightness", true))
            DeviceHelper.enableAutoBrightness(this);
        else
            DeviceHelper.disableAutoBrightness(this);
    }
}
