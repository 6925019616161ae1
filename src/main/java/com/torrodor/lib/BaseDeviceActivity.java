/*
 * Activity base that passes setup straight to initContent, quits on a home-key or screen-off
 * event, and logs and consumes camera, volume and back key presses.
 */
package com.torrodor.lib;

import android.os.Bundle;
import android.view.KeyEvent;

import org.jetbrains.annotations.Nullable;

public abstract class BaseDeviceActivity extends BaseCommonActivity {
    @Override
    protected void onSetup(@Nullable Bundle bundle) {
        initContent(bundle);
    }

    @Override
    protected void onSystemEvent(boolean homeKey, boolean screenOff, boolean screenOn) {
        // Screen-on events are ignored; either a home-key event or a screen-off event is enough to
        // quit.
        if (homeKey || screenOff)
            quit();
    }

    @Override
    protected void afterSystemEvent(boolean homeKey, boolean screenOff, boolean screenOn) {
    }

    protected abstract void initContent(Bundle bundle);

    @Override
    public boolean onKeyDown(int i, KeyEvent event) {
        // The result of super.onKeyDown is discarded: the four listed keys return true and any
        // other key returns false.
        super.onKeyDown(i, event);
        log((new StringBuilder("keyCode:")).append(i).toString());
        if (i == KeyEvent.KEYCODE_CAMERA)
            log("KEYCODE_CAMERA");
        else if (i == KeyEvent.KEYCODE_VOLUME_DOWN)
            log("KEYCODE_VOLUME_DOWN");
        else if (i == KeyEvent.KEYCODE_VOLUME_UP)
            log("KEYCODE_VOLUME_UP");
        else if (i == KeyEvent.KEYCODE_BACK)
            log("KEYCODE_BACK");
        else
            return false;
        return true;
    }
}
