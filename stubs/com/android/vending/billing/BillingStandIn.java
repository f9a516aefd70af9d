package com.android.vending.billing;

import android.app.Activity;

/**
 * STAND-IN for Google Play in-app billing, which cannot be had here: there is no store. Every purchase
 * is answered unpaid; only a test's own call to setAnswerPaid makes it answer paid.
 */
public class BillingStandIn {

	public interface OnPurchaseFinishedListener {
		public void onPurchaseFinished(String sku, boolean paid);
	}

	private static boolean answerPaid = false;

	/**
	 * For tests alone.
	 */
	public static void setAnswerPaid(boolean paid) {
		answerPaid = paid;
	}

	public static void purchase(Activity activity, String sku, OnPurchaseFinishedListener listener) {
		listener.onPurchaseFinished(sku, answerPaid);
	}
}
