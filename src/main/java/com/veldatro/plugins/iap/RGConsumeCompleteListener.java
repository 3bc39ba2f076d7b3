/*
 * A consume result: the product id, the purchase token and a BillingResponseCode.
 */
package com.veldatro.plugins.iap;

public interface RGConsumeCompleteListener {
	void onConsumeComplete(String productId, String purchaseToken, int responseCode);
}
