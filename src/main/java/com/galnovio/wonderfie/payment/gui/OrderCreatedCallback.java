/*
 * Receives the order-creation result for the chosen plan. On success it stores the returned JSON
 * as the activity's orderInfo, which reportPayment later sends back, and starts the wallet
 * purchase; on error it only shows a toast.
 */
package com.galnovio.wonderfie.payment.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

import org.json.JSONObject;

class OrderCreatedCallback implements LoadCallback {

    final WFPaymentActivity activity;

    OrderCreatedCallback(WFPaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(LoadResult result) {
        if (result.hasError()) {
            Toast.makeText(this.activity, result.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            this.activity.orderInfo = (JSONObject) result.getData();
            WFPaymentActivity.startPurchase(this.activity);
        }
    }

}
