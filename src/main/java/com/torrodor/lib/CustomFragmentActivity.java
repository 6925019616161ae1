/*
 * Full-screen FragmentActivity base that keeps the screen on, forces maximum brightness while it
 * is open, and restores the user's brightness on exit. onCreate sets up the window, lets the
 * subclass build its content, registers receivers for the home key and for screen on/off plus a
 * call-state listener, and then saves and overrides the brightness. A home-key press, a screen-off
 * event or an incoming ring each lead to exitToHome, which restores brightness and then either
 * finishes or leaves for the home screen. onDestroy restores brightness again and unregisters all
 * three listeners.
 */
package com.torrodor.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import common.app.base.util.StringBuilders;

import com.blankj.utilcode.util.DeviceHelper;

public abstract class CustomFragmentActivity extends FragmentActivity {
    public CustomFragmentActivity() {
        super();
        // The listeners are built in the constructor so that they exist before onCreate registers
        // them and can still be removed in onDestroy.
        homeKeyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String s = intent.getAction();
                if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(s)) {
                    s = intent.getStringExtra("reason");
                    // Only the reason extra "homekey" triggers an exit; other dialog-closing
                    // reasons and a missing reason are ignored.
                    if (s != null && s.equals("homekey"))
                        exitToHome();
                }
            }

        };
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String s = intent.getAction();
                if (s.equals("android.intent.action.SCREEN_OFF")) {
                    log("ACTION_SCREEN_OFF");
                    exitToHome();
                }
                if (s.equals("android.intent.action.SCREEN_ON"))
                    log("ACTION_SCREEN_ON");
            }
        };
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String s) {
                super.onCallStateChanged(state, s);
                // Only the ringing state exits; idle and off-hook changes go to super and are
                // otherwise ignored.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    log("CALL_STATE_RINGING");
                    exitToHome();
                }
            }
        };
    }

    protected void exitToHome() {
        // onBeforeExit and restoreBrightness run before finishing, so they complete even on the
        // branch that ends the process.
        if (DeviceHelper.isTaskRoot(this))
            onBeforeExit();
        restoreBrightness();
        // When DeviceHelper.isTaskRoot(this) is true, this launches the home screen and ends the process with
        // System.exit(0). Otherwise it only finishes this activity.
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

    protected abstract void initContent(Bundle bundle);

    /**
     * The log method is empty by default, so every log call in this class does nothing unless a
     * subclass overrides it.
     */
    protected void log(String s) {
    }

    protected void onBeforeExit() {
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window features are requested before initContent so that they are set before any content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initContent(bundle);
        IntentFilter filter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        registerReceiver(homeKeyReceiver, filter);
        filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.SCREEN_ON");
        registerReceiver(screenReceiver, filter);
        ((TelephonyManager) getSystemService("phone")).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        log("取得亮度");
        // keep the user's brightness settings so they can be restored on exit
        if (bundle == null) {
            PrefUtils.savePreference(this, "TorroDor", "Lightness", DeviceHelper.getBrightness(this), false);
            PrefUtils.savePreference(this, "TorroDor", "AutoBrightness", DeviceHelper.isAutoBrightnessEnabled(this), false);
        }
        log("設定亮度");
        // 255 is the top of the system brightness range, and auto brightness is turned off so that
        // the manual value holds.
        if (DeviceHelper.getBrightness(this) < 255)
            DeviceHelper.setBrightness(this, 255);
        if (DeviceHelper.isAutoBrightnessEnabled(this))
            DeviceHelper.disableAutoBrightness(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        restoreBrightness();
        // The null checks skip a receiver that has already been unregistered and cleared.
        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
            homeKeyReceiver = null;
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        ((TelephonyManager) getSystemService("phone")).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    protected void restoreBrightness() {
        log("恢復亮度");
        SharedPreferences sharedpreferences = getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        // This falls back to 255 with auto brightness on when nothing was saved under these keys
        // in the "TorroDor" preferences.
        int brightness = sharedpreferences.getInt("Lightness", 255);
        log(StringBuilders.concat("亮度:", brightness));
        DeviceHelper.setBrightness(this, brightness);
        if (sharedpreferences.getBoolean("AutoBrightness", true)) {
            log("亮度自動調整");
            DeviceHelper.enableAutoBrightness(this);
        } else {
            log("亮度不自動調整");
            DeviceHelper.disableAutoBrightness(this);
        }
    }

    private BroadcastReceiver homeKeyReceiver;
    private PhoneStateListener phoneStateListener;
    private BroadcastReceiver screenReceiver;
}
