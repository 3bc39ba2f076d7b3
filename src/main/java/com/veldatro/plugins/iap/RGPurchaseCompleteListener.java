/*
 * A purchase result: the purchases, null when a step before the purchase flow failed, and a
 * BillingResponseCode.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface RGPurchaseCompleteListener {
	void onPurchaseComplete(List<Purchase> purchases, int responseCode);
}
