/*
 * A product query result: the details list, null when the connection failed, and its
 * BillingResponseCode.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface RGSKUQueryCompleteListener {
	void onSkuQueryComplete(List<SkuDetails> skuDetailsList, int responseCode);
}
