/*
 * Hands the extras of each received broadcast, as one Bundle, to the shared ApnDelegate after
 * logging the package name.
 */
package com.galnovio.wonderfie.apn.rabbitmq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.apn.ApnDelegate;

public class RabbitmqReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.logDebug(RabbitmqReceiver.class,"broadcast receive:" + WFApp.getInstance().getPackageName());
		// getExtras returns null for an intent without extras, and that null is passed on as is.
		Bundle bd = intent.getExtras();
		ApnDelegate.getInstance().onReceived(bd);
	}
}
