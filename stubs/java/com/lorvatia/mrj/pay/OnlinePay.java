/*
 * Billing stand-in for the online payment that OrderPayActivity offers: no payment service is
 * contacted. It answers unpaid, unless a test itself called setPaidForTest(true).
 */
package com.lorvatia.mrj.pay;

import android.app.Activity;

public class OnlinePay {
	private static boolean paid;

	public static void setPaidForTest(boolean p) {
		paid = p;
	}

	/** @return true when the order was paid */
	public static boolean pay(Activity activity, String orderId, String money) {
		return paid;
	}
}
