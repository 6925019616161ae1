/*
 * Broadcast receiver bound to an activity. A login action refreshes the activity's UI, a logout
 * action is ignored, and every other action goes to the activity's own broadcast handler.
 */
package com.galnovio.wonderfie.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LoginReceiver extends BroadcastReceiver {

    final BaseActivity activity;

    LoginReceiver(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.galnovio.wonderfie.action.login".equals(action)) {
            activity.onUiRefresh();
        } else if ("com.galnovio.wonderfie.action.logout".equals(action)) {
            // Logout needs no handling here
        } else {
            activity.onBroadcastReceived(context, intent);
        }
    }

}
