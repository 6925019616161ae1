/*
 * Turns the message pair from the wallet purchase into a payment report. Only the second message
 * is read, with its obj cast to a String; a missing second message is reported as an empty string.
 */
package com.galnovio.wonderfie.payment.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;

class PaymentResultCallback implements MessagePairCallback {

    final WFPaymentActivity activity;

    PaymentResultCallback(WFPaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(Message one, Message two) {
        String paymentResult = "";
        if (two != null) {
            paymentResult = (String) two.obj;
        }
        WFPaymentActivity.reportPayment(this.activity, paymentResult);
    }

}
