package com.galnovio.wonderfie.payment;

/**
 * Told after a storage purchase succeeds. The purchase callback creates each class named in
 * {@link #triggers} by name (public no-argument constructor).
 */
public interface IPaymentTrigger {
	String[] triggers = {"com.galnovio.wonderfie.book.BookTrigger"};

	void paymentSuccess();
}
