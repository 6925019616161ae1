package com.galnovio.wonderfie.payment.billing.util;

import android.util.Base64;

/**
 * Base64 text of the billing keys and signatures.
 */
public class PaymentCodec {
	public static byte[] decode(String text) throws PaymentException {
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new PaymentException("bad Base64", e);
		}
	}
}
