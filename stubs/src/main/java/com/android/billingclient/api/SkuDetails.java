/*
 * Stand-in for the Play billing library's sku details (see BillingClient here): what the stand-in
 * answers for one sku.
 */
package com.android.billingclient.api;

public class SkuDetails {
	private final String sku, title, description, price;

	public SkuDetails(String sku, String title, String description, String price) {
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public String getSku() { return sku; }

	public String getTitle() { return title; }

	public String getDescription() { return description; }

	public String getPrice() { return price; }
}
