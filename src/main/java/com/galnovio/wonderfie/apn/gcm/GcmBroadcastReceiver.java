/*
 * Forwards each received push intent to GcmIntentService by rewriting its target component. On
 * tablets it starts the service through the wakeful helper. Otherwise it starts it as a foreground
 * service on Android O and later, or as a plain service before O. It then reports RESULT_OK.
 */
package com.galnovio.wonderfie.apn.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.log2.Log;

public class GcmBroadcastReceiver extends androidx.legacy.content.WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.logDebug(GcmBroadcastReceiver.class, "onReceive:" + intent.getDataString());
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // The same intent is retargeted, so its data and extras reach the service unchanged.
        intent.setComponent(comp);

        if (ScreenUtils.isTablet()){
            startWakefulService(context, intent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O on, startForegroundService obliges the started service to call
                // startForeground shortly after starting.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }

        setResultCode(Activity.RESULT_OK);
    }
}
