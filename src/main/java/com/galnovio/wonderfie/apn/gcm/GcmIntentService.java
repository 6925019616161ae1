package com.galnovio.wonderfie.apn.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.galnovio.wonderfie.apn.ApnDelegate;

/**
 * Handles a push that GcmBroadcastReceiver hands on: its extras go to ApnDelegate, which fetches the
 * pending messages; then the receiver's wake lock is released.
 */
public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ApnDelegate.getInstance().onReceived(intent.getExtras());
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
