/*
 * Copies a Play Purchase into public fields that Gson writes under the same names; isPurchased
 * starts from the purchase state, and IAPVerification clears it when the signature check fails.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;

/**
 * What Unity reads of a purchase, serialised by Gson.
 */
public class RGPurchaseDetails {
	public String productId, orderId, purchaseToken, signature, originalJson;
	public long purchaseTime;
	public int purchaseState;
	public boolean isPurchased;

	public RGPurchaseDetails(Purchase purchase) {
		// Only the first sku is kept; a purchase with no skus gets a null productId.
		productId = purchase.getSkus().isEmpty() ? null : purchase.getSkus().get(0);
		orderId = purchase.getOrderId();
		purchaseToken = purchase.getPurchaseToken();
		purchaseTime = purchase.getPurchaseTime();
		purchaseState = purchase.getPurchaseState();
		signature = purchase.getSignature();
		originalJson = purchase.getOriginalJson();
		isPurchased = purchaseState == Purchase.PurchaseState.PURCHASED;
	}

	/**
	 * Only the id is set; every other field keeps its Java default of null, 0 or false, so the
	 * purchase reads as not purchased.
	 */
	public RGPurchaseDetails(String productId) {
		this.productId = productId;
	}

	public String toJsonString() {
		return new Gson().toJson(this);
	}
}
