/*
 * Retry handler for the payment error dialog: it resends the same paymentResult through
 * reportPayment, so a failed report can be retried each time the dialog reappears.
 */
package com.galnovio.wonderfie.payment.gui;

import android.view.View;

import com.galnovio.wonderfie.dialog.CommonDialog;

class RetryClickListener implements CommonDialog.ButtonClickListener {

    final WFPaymentActivity activity;
    final String paymentResult;

    RetryClickListener(WFPaymentActivity activity, String paymentResult) {
        this.activity = activity;
        this.paymentResult = paymentResult;
    }

    @Override
    public void onClick(View view) {
        WFPaymentActivity.reportPayment(this.activity, this.paymentResult);
    }
}
