/*
 * Finishes a purchase once the server has answered the payment report. On error it passes the
 * message and the same paymentResult to showPaymentError, whose OK button resends the report. On
 * success it broadcasts the purchased storage info, runs each class listed in
 * IPaymentTrigger.triggers, shows a finish toast and closes the activity.
 */
package com.galnovio.wonderfie.payment.gui;

import android.os.Bundle;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.payment.IPaymentTrigger;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseCallback implements LoadCallback {

    final WFPaymentActivity activity;
    final String paymentResult;

    PurchaseCallback(WFPaymentActivity activity, String paymentResult) {
        this.activity = activity;
        this.paymentResult = paymentResult;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onLoaded(LoadResult result) {
        if (result.hasError()) {
            WFPaymentActivity.showPaymentError(activity, result.getMessage(), paymentResult);
        } else {
            JSONObject resultObject = (JSONObject) result.getData();
            try {
                // If the response has no StorageInfo object, the JSONException skips both the
                // broadcast and the triggers, but the toast and finish below still run.
                String storageInfo = resultObject.getJSONObject("StorageInfo").toString();
                Bundle bundle = new Bundle();
                bundle.putString("purchase_result", storageInfo);
                WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.space.purchased", bundle);
                String[] triggers = IPaymentTrigger.triggers;
                for (String trigger : triggers) {
                    try {
                        // Each trigger is a class name instantiated by reflection, so it needs an
                        // accessible no-argument constructor; a failure for one trigger is logged
                        // and the loop moves on to the next.
                        IPaymentTrigger paymentTrigger = (IPaymentTrigger) Class.forName(trigger).newInstance();
                        paymentTrigger.paymentSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(this.activity.getApplicationContext(), com.galnovio.wonderfiepayment.R.string.wf_payment_finish, Toast.LENGTH_SHORT).show();
            this.activity.finish();
        }
    }

}
