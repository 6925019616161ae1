/*
 * Activity base that fixes the screen to portrait before handing setup to the subclass's
 * initContent, so the content is built already in portrait.
 */
package com.torrodor.lib;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import org.jetbrains.annotations.Nullable;

@SuppressLint("Override")
public abstract class BaseActivity extends BaseDeviceActivity {
    @Override
    protected void onSetup(@Nullable Bundle bundle) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initContent(bundle);
    }
}
