package com.galnovio.wonderfie.payment.billing.util;

/**
 * Text that {@link PaymentCodec} cannot decode.
 */
public class PaymentException extends Exception {
	public PaymentException(String message, Throwable cause) {
		super(message, cause);
	}
}
