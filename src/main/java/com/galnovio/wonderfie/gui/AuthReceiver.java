/*
 * Routes each broadcast to the fragment by action. The login action calls onResumeHook and the
 * logout action calls onPauseHook. Any other action, including a null one, goes to
 * onBroadcastReceived with the original context and intent.
 */
package com.galnovio.wonderfie.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AuthReceiver extends BroadcastReceiver {
	final BaseFragment fragment;
	
	AuthReceiver(BaseFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        if ("com.galnovio.wonderfie.action.login".equals(action)) {
        	fragment.onResumeHook();
        } else if ("com.galnovio.wonderfie.action.logout".equals(action)) {
        	fragment.onPauseHook();
        } else {
        	fragment.onBroadcastReceived(context, intent);
        }
	}
}
