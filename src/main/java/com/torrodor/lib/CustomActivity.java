/*
 * Activity base that tracks whether it is in the foreground through onResume and onPause, and uses
 * that state on system events. It quits when the screen turns off while it is in front; otherwise
 * it disconnects the GATT links of both devices from AppController. quit runs onBeforeExit for a
 * task root, then exitToHome, then the parent quit.
 */
package com.torrodor.lib;

import android.os.Bundle;
import android.view.KeyEvent;

import com.blankj.utilcode.util.DeviceHelper;

import com.torrodor.application.AppController;

import org.jetbrains.annotations.Nullable;

public abstract class CustomActivity extends BaseCommonActivity {
    @Override
    protected void onSetup(@Nullable Bundle bundle) {
        initContent(bundle);
    }

    @Override
    protected void onSystemEvent(boolean homeKey, boolean screenOff, boolean screenOn) {
        // Clearing resumed first means a home-key event always takes the disconnect branch:
        // homeKey=true sets resumed=false, so quit is reached only for a screen-off event while
        // resumed.
        if (homeKey)
            resumed = false;
        log((new StringBuilder("homekey=")).append(homeKey).append(",screenOff=").append(screenOff).append(", screenOn=").append(screenOn).append(" isFront=").append(resumed).toString());
        if (homeKey || screenOff)
            if (resumed) {
                quit();
            } else {
                AppController.getInstance().getDevice(this).disconnectGatt();
                AppController.getInstance().getSecondDevice(this).disconnectGatt();
            }
    }

    @Override
    protected void afterSystemEvent(boolean homeKey, boolean screenOff, boolean screenOn) {
    }

    @Override
    public void quit() {
        // onBeforeExit runs only when DeviceHelper.isTaskRoot(this) is true. exitToHome always runs before
        // super.quit().
        if (DeviceHelper.isTaskRoot(this))
            onBeforeExit();
        exitToHome();
        super.quit();
    }

    protected abstract void initContent(Bundle bundle);

    protected boolean isFront() {
        return resumed;
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent event) {
        super.onKeyDown(i, event);
        log((new StringBuilder("keyCode:")).append(i).toString());
        if (i == KeyEvent.KEYCODE_CAMERA) {
            log("KEYCODE_CAMERA");
            return true;
        }
        // The volume keys are logged but return false, so they are reported as unhandled, while
        // camera and back return true.
        if (i == KeyEvent.KEYCODE_VOLUME_DOWN) {
            log("KEYCODE_VOLUME_DOWN");
            return false;
        }
        if (i == KeyEvent.KEYCODE_VOLUME_UP) {
            log("KEYCODE_VOLUME_UP");
            return false;
        }
        if (i == KeyEvent.KEYCODE_BACK) {
            log("KEYCODE_BACK");
            return true;
        }
        return false;
    }

    /**
     * This hook is empty by default; quit calls it only when this activity is the task root.
     */
    protected void onBeforeExit() {
    }

    @Override
    protected void onPause() {
        // resumed is set before the parent callback in both onPause and onResume, so code reached
        // from those callbacks already sees the new state.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
    }

    private boolean resumed = false;
}
