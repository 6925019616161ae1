// Stands in for the purchase through Google Play billing (com.android.billingclient), which Maven Central
// does not serve and which no device here has: billing answers unpaid.
package com.galnovio.wonderfie.payment.channel.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.payment.model.StoragePlan;

/**
 * Pays for a storage plan through Google Play. Without Play billing it is never available, and a
 * purchase ends cancelled, unpaid. Only a test's own call ({@link #setAnswerForTest}) makes it
 * available with a given purchase status.
 */
public class GoogleWalletHelper {

    private static String testAnswer;

    private final Activity activity;

    public GoogleWalletHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * For tests only: billing is there and each purchase ends with this status ("canceled",
     * "purchased"); null makes it unavailable again.
     */
    public static void setAnswerForTest(String status) {
        testAnswer = status;
    }

    public boolean isAvailable() {
        return testAnswer != null;
    }

    /**
     * The result string goes to the callback in the second message's obj.
     */
    public void purchase(StoragePlan plan, MessagePairCallback callback) {
        Message result = Message.obtain();
        result.obj = "{\"PlanId\":\"" + plan.getId() + "\",\"status\":\""
                + (testAnswer == null ? "canceled" : testAnswer) + "\"}";
        callback.handle(null, result);
    }

    /**
     * No billing activity is started, so no result belongs here.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
