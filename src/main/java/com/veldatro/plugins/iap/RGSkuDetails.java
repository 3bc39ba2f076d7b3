/*
 * Copies the product fields Unity reads out of a Play SkuDetails; Gson writes the private fields
 * under their names, so renaming a field renames its JSON key.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.SkuDetails;

/**
 * What Unity reads of a product, serialised by Gson.
 */
public class RGSkuDetails {
	private String sku, type, title, description, price, priceCurrencyCode;
	private long priceAmountMicros;

	public RGSkuDetails(SkuDetails skuDetails) {
		sku = skuDetails.getSku();
		type = skuDetails.getType();
		title = skuDetails.getTitle();
		description = skuDetails.getDescription();
		price = skuDetails.getPrice();
		// Micros are millionths of the price: 990000 with priceCurrencyCode USD is 0.99 dollars.
		priceAmountMicros = skuDetails.getPriceAmountMicros();
		priceCurrencyCode = skuDetails.getPriceCurrencyCode();
	}
}
