/*
 * Stand-in for the Play billing library, which no registry here serves. It has no store and no
 * catalogue: it answers each sku it is asked for with details that name that sku, and every
 * purchase as not paid. Only a test's own call to setPaidForTest makes it answer paid.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
	private static boolean paid = false;

	public ArrayList<SkuDetails> querySkuDetails(List<String> skus) {
		ArrayList<SkuDetails> details = new ArrayList<>();
		for (String sku : skus) details.add(new SkuDetails(sku, sku, "Donation " + sku, "n/a"));
		return details;
	}

	/** @return whether the purchase of the sku was paid */
	public boolean purchase(String sku) {
		return paid;
	}

	/** For tests only: makes later purchases answer paid, or not paid again. */
	public static void setPaidForTest(boolean answerPaid) {
		paid = answerPaid;
	}
}
